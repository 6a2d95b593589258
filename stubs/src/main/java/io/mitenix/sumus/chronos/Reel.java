// Stand-in for the sumus chronos Reel: per signal, one character per period step over a span ('-' on, ' ' off).
package io.mitenix.sumus.chronos;

import java.time.Instant;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Reel {

	public static final char ON = '-';
	public static final char OFF = ' ';

	private final Instant from;
	private final Period period;
	private final Map<String, String> signals;
	private final Map<String, Set<String>> groups;

	public Reel(Instant from, Period period, Map<String, String> signals, Map<String, Set<String>> groups) {
		this.from = from;
		this.period = period;
		this.signals = signals;
		this.groups = groups;
	}

	/**
	 * Builds the reel of the shots (in time order) over [from, to): a step is on when the signal is on
	 * at its start or switched on during it.
	 */
	public static Reel of(List<Shot> shots, Instant from, Instant to, Period period) {
		Map<String, StringBuilder> builders = new java.util.LinkedHashMap<>();
		Map<String, Set<String>> groups = new java.util.LinkedHashMap<>();
		int steps = 0;
		for (Instant step = from; step.isBefore(to); step = period.next(step)) steps++;
		for (Shot shot : shots) {
			if (!shot.ts.isBefore(to)) continue;
			groups.computeIfAbsent(shot.group, k -> new LinkedHashSet<>()).add(shot.signal);
			builders.computeIfAbsent(shot.signal, k -> new StringBuilder());
		}
		for (Map.Entry<String, StringBuilder> entry : builders.entrySet()) {
			List<Shot> own = shots.stream().filter(s -> s.signal.equals(entry.getKey())).toList();
			State state = State.Off;
			int next = 0;
			Instant step = from;
			for (int k = 0; k < steps; k++) {
				Instant end = period.next(step);
				while (next < own.size() && own.get(next).ts.isBefore(step)) state = own.get(next++).state;
				boolean on = state == State.On;
				while (next < own.size() && own.get(next).ts.isBefore(end)) {
					state = own.get(next++).state;
					on |= state == State.On;
				}
				entry.getValue().append(on ? ON : OFF);
				step = end;
			}
		}
		Map<String, String> signals = new java.util.LinkedHashMap<>();
		builders.forEach((k, v) -> signals.put(k, v.toString()));
		return new Reel(from, period, signals, groups);
	}

	/**
	 * Null for a signal the reel does not know.
	 */
	public String get(String signal) {
		return signals.get(signal);
	}

	public Collection<String> signals() {
		return signals.keySet();
	}

	public Collection<String> signals(String group) {
		return groups.getOrDefault(group, Set.of());
	}
}
