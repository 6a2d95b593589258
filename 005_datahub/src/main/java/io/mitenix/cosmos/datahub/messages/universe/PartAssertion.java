/*
 * Wraps a message as a part assertion that adds no fields of its own. Constructors funnel into a
 * private one that rejects a null id and stores it in the message, and the setters return this so
 * they chain with the parent's methods.
 */
package io.mitenix.cosmos.datahub.messages.universe;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

public class PartAssertion extends ObservableAssertion implements Serializable {

	public PartAssertion(String ss, String id) {
		this(new MessageEvent("PartAssertion", ss).toMessage(), id);
	}

	public PartAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	public PartAssertion(Message message) {
		this(message, message.get("id").asString());
	}

	private PartAssertion(Message message, String id) {
		// The id is checked for null before it is written into the message.
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	@Override public String id() { return message.get("id").asString(); }

	@Override public PartAssertion ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override public PartAssertion ss(String ss) {
		super.ss(ss);
		return this;
	}

	/**
	 * With no "enabled" entry the assertion counts as enabled.
	 */
	@Override public boolean enabled() { return (boolean) message.get("enabled").asOptional(boolean.class).orElse(true); }

	@Override public PartAssertion enabled(boolean enabled) {
		message.set("enabled", enabled);
		return this;
	}

	public static PartAssertion fromString(String event) {
		// Parses the text and wraps only the first message the reader returns.
		return new PartAssertion(new MessageReader(event).next());
	}

}
