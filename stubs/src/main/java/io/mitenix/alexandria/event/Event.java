// Stand-in for the alexandria framework's Event: what every datahub event offers (type, time stamp, source).
package io.mitenix.alexandria.event;

import java.time.Instant;

public interface Event {
	enum Format {Message}

	String type();

	Instant ts();

	String ss();
}
