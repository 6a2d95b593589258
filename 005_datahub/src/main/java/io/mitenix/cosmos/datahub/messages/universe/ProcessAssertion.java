/*
 * Wraps a message event of type ProcessAssertion with a required id on top of ObservableAssertion,
 * adding no fields of its own. All constructors route through the private one, which stores the id
 * before passing the message up; ts, ss and enabled return this subtype so chained calls keep it.
 */
package io.mitenix.cosmos.datahub.messages.universe;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

public class ProcessAssertion  extends ObservableAssertion implements Serializable {

	public ProcessAssertion(String ss, String id) {
		this(new MessageEvent("ProcessAssertion", ss).toMessage(), id);
	}

	public ProcessAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	public ProcessAssertion(Message message) {
		this(message, message.get("id").asString());
	}

	/**
	 * Rejects a null id with NullPointerException before the superclass constructor runs.
	 */
	private ProcessAssertion(Message message, String id) {
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	public String id() {
		return message.get("id").asString();
	}

	@Override
	public ProcessAssertion ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override
	public ProcessAssertion ss(String ss) {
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
	public ProcessAssertion enabled(boolean enabled) {
		this.message.set("enabled", enabled);
		return this;
	}

	public static ProcessAssertion fromString(String event) {
		return new ProcessAssertion(new MessageReader(event).next());
	}

	public Message toMessage() {
		return super.toMessage();
	}
}
