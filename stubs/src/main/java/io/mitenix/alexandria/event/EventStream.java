// Stand-in for the alexandria framework's EventStream: merges event streams into one ordered by time stamp.
package io.mitenix.alexandria.event;

import java.time.Instant;
import java.util.Comparator;
import java.util.function.Function;
import java.util.stream.Stream;

public class EventStream {
	public static <T extends Event> Stream<T> merge(Stream<Stream<T>> streams) {
		return streams.flatMap(Function.identity()).sorted(Comparator.comparing(Event::ts, Comparator.nullsFirst(Comparator.<Instant>naturalOrder())));
	}
}
