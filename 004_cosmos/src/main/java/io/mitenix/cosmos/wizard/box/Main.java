package io.mitenix.cosmos.wizard.box;

public class Main {
	public static void main(String[] args) {
		WizardBox box = new WizardBox(args);
		box.start();
		// Registered only after start returns, so if start throws, no shutdown hook is added.
		Runtime.getRuntime().addShutdownHook(new Thread(box::stop));
	}
}
