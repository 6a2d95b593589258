/*
 * Wraps a message that asserts an appliance within the HardwareAssertion hierarchy, keyed by its
 * "id" field. All four constructors end in the private one, which writes the id into the message
 * before the superclass receives it. The ts, ss and enabled setters return this same object, so
 * calls can be chained.
 */
package io.mitenix.cosmos.datahub.messages.universe;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.time.Instant;
import java.util.Objects;

public class ApplianceAssertion extends HardwareAssertion implements java.io.Serializable {

	public ApplianceAssertion(String ss, String id) {
		// A fresh MessageEvent is built from the class's simple name and ss, then converted to a
		// message that still lacks an id; the private constructor adds it.
		this(new MessageEvent(ApplianceAssertion.class.getSimpleName(), ss).toMessage(), id);
	}

	public ApplianceAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	public ApplianceAssertion(Message message) {
		this(message, message.get("id").asString());
	}

	private ApplianceAssertion(Message message, String id) {
		// A null id throws NullPointerException before the superclass sees the message. Because
		// set returns the message, writing the id and calling super fit in one expression.
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	@Override
	public String id() {
		return message.get("id").asString();
	}

	@Override
    public ApplianceAssertion ts(Instant ts) {
        super.ts(ts);
        return this;
    }

	@Override
    public ApplianceAssertion ss(String ss) {
        super.ss(ss);
        return this;
    }

	@Override
    public boolean enabled() {
        // A message with no "enabled" field counts as enabled.
        return message.get("enabled").asOptional(boolean.class).orElse(true);
    }

	@Override
    public ApplianceAssertion enabled(boolean enabled) {
        this.message.set("enabled", enabled);
        return this;
    }

	public static ApplianceAssertion fromString(String event) {
		return new ApplianceAssertion(new MessageReader(event).next());
	}

	@Override
	public Message toMessage() {
		return super.toMessage();
	}

}
