// Stand-in for the sumus chronos Period: an amount of a time unit, the step of time models and reels.
package io.mitenix.sumus.chronos;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

public class Period {

	public final int amount;
	public final ChronoUnit unit;

	public Period(int amount, ChronoUnit unit) {
		this.amount = amount;
		this.unit = unit;
	}

	public static Period each(int amount, ChronoUnit unit) {
		return new Period(amount, unit);
	}

	/**
	 * Length of the period in milliseconds (estimated for units above days).
	 */
	public long duration() {
		return unit.getDuration().multipliedBy(amount).toMillis();
	}

	public Instant next(Instant instant) {
		if (unit.compareTo(ChronoUnit.DAYS) <= 0) return instant.plus(amount, unit);
		return instant.atZone(ZoneOffset.UTC).plus(amount, unit).toInstant();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Period p && amount == p.amount && unit == p.unit;
	}

	@Override
	public int hashCode() {
		return Objects.hash(amount, unit);
	}

	@Override
	public String toString() {
		return amount + " " + unit;
	}
}
