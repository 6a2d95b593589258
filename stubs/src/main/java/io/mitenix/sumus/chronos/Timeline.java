// Stand-in for the sumus chronos Timeline: the points (instant and one value per magnitude) read from a .timeline file.
package io.mitenix.sumus.chronos;

import java.time.Instant;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;

public class Timeline {

	private final Map<String, Magnitude> magnitudes = new LinkedHashMap<>();
	private final Instant[] instants;
	private final Map<String, double[]> values = new LinkedHashMap<>();

	/**
	 * Rows keyed by instant, each a map from magnitude label to value; a missing value is NaN.
	 */
	public Timeline(Collection<Magnitude> magnitudes, NavigableMap<Instant, Map<String, Double>> rows) {
		this.instants = rows.keySet().toArray(Instant[]::new);
		for (Magnitude magnitude : magnitudes) {
			this.magnitudes.put(magnitude.label, magnitude);
			double[] column = new double[instants.length];
			for (int i = 0; i < instants.length; i++)
				column[i] = rows.get(instants[i]).getOrDefault(magnitude.label, Double.NaN);
			values.put(magnitude.label, column);
		}
	}

	public boolean has(String magnitude) {
		return magnitudes.containsKey(magnitude);
	}

	public TimeSeries get(String magnitude) {
		return has(magnitude) ? new TimeSeries(instants, values.get(magnitude)) : null;
	}

	public Collection<Magnitude> magnitudes() {
		return magnitudes.values();
	}

	public int size() {
		return instants.length;
	}

	public boolean isEmpty() {
		return instants.length == 0;
	}

	public Point get(int index) {
		return new Point(index);
	}

	public Point first() {
		return isEmpty() ? null : new Point(0);
	}

	public Point last() {
		return isEmpty() ? null : new Point(instants.length - 1);
	}

	public class Point {
		private final int index;

		private Point(int index) {
			this.index = index;
		}

		public Instant instant() {
			return instants[index];
		}

		/**
		 * NaN when the timeline has no such magnitude or no value for it at this point.
		 */
		public double value(String magnitude) {
			double[] column = values.get(magnitude);
			return column == null ? Double.NaN : column[index];
		}
	}
}
