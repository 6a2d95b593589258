// Stand-in for the sumus chronos Shot: a signal of a reel switched on or off at an instant.
package io.mitenix.sumus.chronos;

import java.time.Instant;

public class Shot {

	public final Instant ts;
	public final String group;
	public final String signal;
	public final State state;

	public Shot(Instant ts, String group, String signal, State state) {
		this.ts = ts;
		this.group = group;
		this.signal = signal;
		this.state = state;
	}
}
