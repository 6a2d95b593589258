/*
 * Models an Analysis measurement with three magnitudes, availability, health and risk, whose
 * values sit at indexes 0, 1 and 2 of the inherited values array. It can be built fresh, copied
 * from another measurement event, or rebuilt from a Message. toMessageEvent writes the same ts,
 * ss, magnitudes and values fields that the Message constructor reads back.
 */
package io.mitenix.cosmos.datahub.measurements.analysis;

import io.mitenix.alexandria.event.measurement.MeasurementEvent;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;

import java.io.Serializable;
import java.time.Instant;
import java.util.Arrays;

public class Analysis extends MeasurementEvent implements Serializable {
	/**
	 * Each entry is a magnitude name followed by semicolon-separated key=value settings, for
	 * example "availability;max=100;min=0;unit=%;operator=avg;tail=DOWN;distribution=Poisson". The
	 * entry order fixes the index of each value.
	 */
	private static final String[] declaredMagnitudes = {
			"availability;" + String.join(";", "max=100", "min=0", "unit=%", "operator=avg", "tail=DOWN", "distribution=Poisson"),
			"health;" + String.join(";", "max=100", "min=0", "unit=%", "format=%,.0f", "operator=avg", "tail=DOWN", "distribution=Poisson"),
			"risk;" + String.join(";", "max=100", "min=0", "unit=%", "format=%,.0f", "operator=avg", "tail=UP", "distribution=Poisson"),
	};

	public Analysis(String ss) {
		// A new double[3] starts every value at 0 until a setter runs.
		super("Analysis", ss, Instant.now(), declaredMagnitudes, new double[3]);
	}

	public Analysis(String ss, String sensor) {
		// The sensor is appended to the source as a query parameter, so source "node1" and sensor
		// "probeA" give "node1?sensor=probeA".
		super("Analysis", ss + "?sensor=" + sensor, Instant.now(), declaredMagnitudes, new double[3]);
	}

	public Analysis(String ss, String sensor, Instant ts) {
		super("Analysis", ss + "?sensor=" + sensor, ts, declaredMagnitudes, new double[3]);
	}

	public Analysis(MeasurementEvent event) {
		super("Analysis", event.ss(), event.ts(), event.magnitudes(), event.values());
	}

	public Analysis(Message message) {
		// Values travel as strings and are parsed with Double.parseDouble, so a non-numeric entry
		// throws NumberFormatException.
		super("Analysis", message.get("ss").asString(), message.get("ts").asInstant(), message.get("magnitudes").as(String[].class), Arrays.stream(message.get("values").as(String[].class)).mapToDouble(Double::parseDouble).toArray());
	}

	public double availability() {
		return values[0];
	}

	public double health() {
		return values[1];
	}

	public double risk() {
		return values[2];
	}

	public Analysis availability(double value) {
		// Setters write in place and return this, so calls can be chained.
		this.values[0] = value;
		return this;
	}

	public Analysis health(double value) {
		this.values[1] = value;
		return this;
	}

	public Analysis risk(double value) {
		this.values[2] = value;
		return this;
	}

	public MessageEvent toMessageEvent() {
		final Message message = new Message(this.getClass().getSimpleName());
		message.set("ts", ts);
		message.set("ss", source);
		Arrays.stream(magnitudes).forEach(m -> message.append("magnitudes", m.toString()));
		Arrays.stream(values).forEach(m -> message.append("values", m));
		return new MessageEvent(message);
	}
}
