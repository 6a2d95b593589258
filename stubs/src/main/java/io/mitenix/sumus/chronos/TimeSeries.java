// Stand-in for the sumus chronos TimeSeries: the values of one magnitude of a timeline over its instants.
package io.mitenix.sumus.chronos;

import java.time.Instant;

public class TimeSeries {

	private final Instant[] instants;
	private final double[] values;

	public TimeSeries(Instant[] instants, double[] values) {
		this.instants = instants;
		this.values = values;
	}

	public int size() {
		return values.length;
	}

	public Point get(int index) {
		return new Point(instants[index], values[index]);
	}

	public Point last() {
		return values.length == 0 ? null : get(values.length - 1);
	}

	public record Point(Instant instant, double value) {
	}
}
