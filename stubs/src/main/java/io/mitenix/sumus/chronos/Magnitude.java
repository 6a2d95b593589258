// Stand-in for the sumus chronos Magnitude: a measured quantity of a sensor, defined as "label;key=value;..." (e.g. "usage.CPU;unit=%;max=100").
package io.mitenix.sumus.chronos;

import java.util.Objects;

public class Magnitude implements CharSequence {

	public final String label;
	private final String definition;

	public Magnitude(String definition) {
		this.definition = definition;
		int separator = definition.indexOf(';');
		this.label = separator < 0 ? definition : definition.substring(0, separator);
	}

	/**
	 * Maximum value of the magnitude, NaN when its definition does not give one.
	 */
	public double max() {
		for (String attribute : definition.substring(label.length()).split(";"))
			if (attribute.startsWith("max=")) try {
				return Double.parseDouble(attribute.substring(4));
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		return Double.NaN;
	}

	@Override
	public int length() {
		return definition.length();
	}

	@Override
	public char charAt(int index) {
		return definition.charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return definition.subSequence(start, end);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Magnitude m && label.equals(m.label);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(label);
	}

	@Override
	public String toString() {
		return definition;
	}
}
