// Stand-in for the sumus chronos InvalidChronosBlockMarkException: a block of a .timeline file does not start with its mark.
package io.mitenix.sumus.chronos;

public class InvalidChronosBlockMarkException extends RuntimeException {

	public InvalidChronosBlockMarkException(String block, short expected, short actual) {
		super("Invalid mark of block " + block + ": expected " + expected + " but found " + actual);
	}
}
