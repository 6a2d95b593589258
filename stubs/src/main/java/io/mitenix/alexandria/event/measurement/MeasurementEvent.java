// Stand-in for the alexandria framework's MeasurementEvent: an event carrying magnitudes ("name;key=value;...") and their values.
package io.mitenix.alexandria.event.measurement;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;

import java.time.Instant;
import java.util.Arrays;

public class MeasurementEvent implements Event {
	protected final String type;
	protected String source;
	protected Instant ts;
	protected String[] magnitudes;
	protected double[] values;

	public MeasurementEvent(String type, String ss, Instant ts, String[] magnitudes, double[] values) {
		this.type = type;
		this.source = ss;
		this.ts = ts;
		this.magnitudes = magnitudes;
		this.values = values;
	}

	@Override
	public String type() {
		return type;
	}

	@Override
	public Instant ts() {
		return ts;
	}

	@Override
	public String ss() {
		return source;
	}

	public String[] magnitudes() {
		return magnitudes;
	}

	public double[] values() {
		return values;
	}

	public MessageEvent toMessageEvent() {
		Message message = new Message(type);
		message.set("ts", ts);
		message.set("ss", source);
		Arrays.stream(magnitudes).forEach(m -> message.append("magnitudes", m));
		Arrays.stream(values).forEach(v -> message.append("values", v));
		return new MessageEvent(message);
	}

	@Override
	public String toString() {
		return toMessageEvent().toString();
	}
}
