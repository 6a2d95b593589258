/*
 * Starts a box from command-line arguments and stops it at JVM shutdown.
 */
package io.mitenix.cosmos.bigbang.box;

public class Main {
    public static void main(String[] args) {
        BigBangBox box = new BigBangBox(args);
        box.start();
        Runtime.getRuntime().addShutdownHook(new Thread(box::stop));
    }
}
