/*
 * Wraps a message event of type TagAssertion that holds only a required id and an enabled flag,
 * extending MessageEvent directly. Constructors route through the private one, which stores the
 * id, and the ts, ss and enabled setters return this for chaining.
 */
package io.mitenix.cosmos.datahub.messages.universe;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

public class TagAssertion  extends MessageEvent implements Serializable {

	public TagAssertion(String ss, String id) {
		this(new MessageEvent("TagAssertion", ss).toMessage(), id);
	}

	public TagAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	public TagAssertion(Message message) {
		this(message, message.get("id").asString());
	}

	/**
	 * A null id fails here with NullPointerException before MessageEvent is constructed.
	 */
	private TagAssertion(Message message, String id) {
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	public String id() {
		return message.get("id").asString();
	}

	@Override
	public TagAssertion ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override
	public TagAssertion ss(String ss) {
		super.ss(ss);
		return this;
	}

	/**
	 * A missing enabled field reads as true, so only an explicit false disables the tag.
	 */
	public boolean enabled() {
		return message.get("enabled").asOptional(boolean.class).orElse(true);
	}

	public TagAssertion enabled(boolean enabled) {
		this.message.set("enabled", enabled);
		return this;
	}

	public static TagAssertion fromString(String event) {
		return new TagAssertion(new MessageReader(event).next());
	}

	public Message toMessage() {
		return super.toMessage();
	}
}
