/*
 * Wraps a message event of type SoftwareAssertion with a required id, extending
 * ObservableAssertion without fields of its own; ServiceAssertion builds on it through the Message
 * constructor. Every constructor reaches the private one, which stores the id before the
 * superclass sees the message.
 */
package io.mitenix.cosmos.datahub.messages.universe;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

public class SoftwareAssertion  extends ObservableAssertion implements Serializable {

	public SoftwareAssertion(String ss, String id) {
		this(new MessageEvent("SoftwareAssertion", ss).toMessage(), id);
	}

	public SoftwareAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	/**
	 * Also the entry used by subclasses: the id they already set is reread here and checked again
	 * for null.
	 */
	public SoftwareAssertion(Message message) {
		this(message, message.get("id").asString());
	}

	private SoftwareAssertion(Message message, String id) {
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	public String id() {
		return message.get("id").asString();
	}

	@Override
	public SoftwareAssertion ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override
	public SoftwareAssertion ss(String ss) {
		super.ss(ss);
		return this;
	}

	/**
	 * A missing enabled field reads as true.
	 */
	@Override
	public boolean enabled() {
		return message.get("enabled").asOptional(boolean.class).orElse(true);
	}

	@Override
	public SoftwareAssertion enabled(boolean enabled) {
		this.message.set("enabled", enabled);
		return this;
	}

	public static SoftwareAssertion fromString(String event) {
		return new SoftwareAssertion(new MessageReader(event).next());
	}

	public Message toMessage() {
		return super.toMessage();
	}
}
