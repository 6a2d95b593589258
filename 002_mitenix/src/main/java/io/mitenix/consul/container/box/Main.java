package io.mitenix.consul.container.box;

public class Main {
	public static void main(String[] args) {
		ContainerBox box = new ContainerBox(args);
		box.start();
		Runtime.getRuntime().addShutdownHook(new Thread(box::stop));
	}
}
