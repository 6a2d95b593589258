// Stand-in for the alexandria framework's Timetag: a UTC date/time as bare digits (yyyyMMdd for Day, yyyyMMddHHmm for Minute).
package io.mitenix.alexandria;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

public class Timetag implements Comparable<Timetag> {
	private final String tag;

	public Timetag(String tag) {
		this.tag = tag;
	}

	public static Timetag of(Instant instant, Scale scale) {
		return of(LocalDateTime.ofInstant(instant, ZoneOffset.UTC), scale);
	}

	public static Timetag of(LocalDate date, Scale scale) {
		return of(date.atStartOfDay(), scale);
	}

	public static Timetag now(Scale scale) {
		return of(Instant.now(), scale);
	}

	private static Timetag of(LocalDateTime t, Scale scale) {
		String digits = String.format("%04d%02d%02d%02d%02d", t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute());
		return new Timetag(digits.substring(0, scale.digits));
	}

	public Instant instant() {
		return LocalDateTime.of(digits(0, 4, 0), digits(4, 6, 1), digits(6, 8, 1), digits(8, 10, 0), digits(10, 12, 0)).toInstant(ZoneOffset.UTC);
	}

	private int digits(int from, int to, int absent) {
		return tag.length() >= to ? Integer.parseInt(tag.substring(from, to)) : absent;
	}

	public boolean isBefore(Timetag other) {
		return compareTo(other) < 0;
	}

	@Override
	public int compareTo(Timetag other) {
		return instant().compareTo(other.instant());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Timetag t && tag.equals(t.tag);
	}

	@Override
	public int hashCode() {
		return tag.hashCode();
	}

	@Override
	public String toString() {
		return tag;
	}
}
