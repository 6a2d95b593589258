// Stand-in for the alexandria framework's Datalake: events kept in tanks (<domain>.<Type>), per source, in day tubs.
package io.mitenix.alexandria.datalake;

import io.mitenix.alexandria.Timetag;
import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;

import java.util.function.BiPredicate;
import java.util.stream.Stream;

public interface Datalake {

	Store<MessageEvent> messageStore();

	interface Store<T extends Event> {

		/**
		 * Never null: a tank that does not exist yet has no content.
		 */
		Tank<T> tank(String name);

		interface Tank<T extends Event> {

			/**
			 * All events of the tank, in ts order.
			 */
			Stream<T> content();

			/**
			 * The events of the tubs whose source name and timetag pass the filter, in ts order.
			 */
			Stream<T> content(BiPredicate<String, Timetag> filter);

			Source<T> source(String name);
		}

		interface Source<T extends Event> {

			/**
			 * Null when the tub does not exist.
			 */
			Tub<T> tub(Timetag timetag);
		}

		interface Tub<T extends Event> {
		}
	}
}
