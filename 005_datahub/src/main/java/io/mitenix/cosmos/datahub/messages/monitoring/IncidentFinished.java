/*
 * Wraps an incident-finished event around a Message holding an id, a name and an observable.
 * Getters return null for a missing key; setters store a value or remove the key on null, and
 * return this for chaining.
 */
package io.mitenix.cosmos.datahub.messages.monitoring;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

public class IncidentFinished extends MessageEvent implements Serializable {


	/**
	 * Creates a new event of type "IncidentFinished" with the given ss value and wraps its
	 * message.
	 */
	public IncidentFinished(String ss) {
		this(new MessageEvent("IncidentFinished", ss).toMessage());
	}

	public IncidentFinished(MessageEvent event) {
		this(event.toMessage());
	}

	public IncidentFinished(Message message) {
		super(message);
	}

	/**
	 * Writes the id into the message before the superclass takes it; a null id throws
	 * NullPointerException.
	 */
	private IncidentFinished(Message message, String id) {
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	public IncidentFinished ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	public IncidentFinished ss(String ss) {
		super.ss(ss);
		return this;
	}

	/**
	 * Wraps the first message parsed from the text.
	 */
	public static IncidentFinished fromString(String event) {
		return new IncidentFinished(new MessageReader(event).next());
	}

	public String id() {
		return !this.message.contains("id") ? null : this.message.get("id").asString();
	}

	public String name() {
		return !this.message.contains("name") ? null : this.message.get("name").asString();
	}

	public String observable() {
		return !this.message.contains("observable") ? null : this.message.get("observable").asString();
	}

	public IncidentFinished id(String id) {
		if(id == null) message.remove("id");
		else message.set("id", id);
		return this;
	}

	public IncidentFinished name(String name) {
		if(name == null) message.remove("name");
		else message.set("name", name);
		return this;
	}

	public IncidentFinished observable(String observable) {
		if(observable == null) message.remove("observable");
		else message.set("observable", observable);
		return this;
	}

	public Message toMessage() {
		return super.toMessage();
	}
}
