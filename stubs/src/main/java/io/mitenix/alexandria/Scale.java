// Stand-in for the alexandria framework's Scale: the precision of a Timetag.
package io.mitenix.alexandria;

public enum Scale {
	Day(8), Minute(12);

	final int digits;

	Scale(int digits) {
		this.digits = digits;
	}
}
