/*
 * Represents an area as a plain MessageEvent carrying an id, an enabled flag and an optional
 * label. The private constructor writes the id into the message. Getters and setters read and
 * write fields on that message and return this for chaining.
 */
package io.mitenix.cosmos.datahub.messages.universe;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.time.Instant;
import java.util.Objects;

public class AreaAssertion extends MessageEvent implements java.io.Serializable {

	public AreaAssertion(String ss, String id) {
		this(new MessageEvent(AreaAssertion.class.getSimpleName(), ss).toMessage(), id);
	}

	public AreaAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	public AreaAssertion(Message message) {
		this(message, message.get("id").asString());
	}

	private AreaAssertion(Message message, String id) {
		// Throws NullPointerException with "Assertion Id cannot be null" when no id is available.
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	public String id() {
		return message.get("id").asString();
	}

	@Override
    public AreaAssertion ts(Instant ts) {
        super.ts(ts);
        return this;
    }

	@Override
    public AreaAssertion ss(String ss) {
        super.ss(ss);
        return this;
    }

	public boolean enabled() {
        // A message without an "enabled" field reads as true.
        return message.get("enabled").asOptional(boolean.class).orElse(true);
    }

	public AreaAssertion enabled(boolean enabled) {
        this.message.set("enabled", enabled);
        return this;
    }

	public static AreaAssertion fromString(String event) {
		return new AreaAssertion(new MessageReader(event).next());
	}

	public String label() {
        return !message.contains("label") ? null : message.get("label").asString();
    }

    public AreaAssertion label(String label) {
        // Passing null removes the label, after which label() returns null.
        if(label == null)
            message.remove("label");
        else
            message.set("label", label);
        return this;
    }

    @Override
	public Message toMessage() {
		return super.toMessage();
	}

}
