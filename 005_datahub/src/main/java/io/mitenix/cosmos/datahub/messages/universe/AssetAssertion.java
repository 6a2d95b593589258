/*
 * Wraps a message asserting an asset under the ObservableAssertion hierarchy, keyed by its "id"
 * field. Each constructor ends in the private one, which stores the id before the superclass takes
 * the message. The ts, ss and enabled setters return this, so calls chain.
 */
package io.mitenix.cosmos.datahub.messages.universe;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.time.Instant;
import java.util.Objects;

public class AssetAssertion extends ObservableAssertion implements java.io.Serializable {

	public AssetAssertion(String ss, String id) {
		this(new MessageEvent(AssetAssertion.class.getSimpleName(), ss).toMessage(), id);
	}

	public AssetAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	public AssetAssertion(Message message) {
		this(message, message.get("id").asString());
	}

	private AssetAssertion(Message message, String id) {
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	@Override
	public String id() {
		return message.get("id").asString();
	}

	@Override
    public AssetAssertion ts(Instant ts) {
        super.ts(ts);
        return this;
    }

	@Override
    public AssetAssertion ss(String ss) {
        super.ss(ss);
        return this;
    }

	@Override
    public boolean enabled() {
        // An absent "enabled" field is read as true.
        return message.get("enabled").asOptional(boolean.class).orElse(true);
    }

	@Override
    public AssetAssertion enabled(boolean enabled) {
        this.message.set("enabled", enabled);
        return this;
    }

	public static AssetAssertion fromString(String event) {
		// Reads the first message from the text. It must carry an id, or the null check throws.
		return new AssetAssertion(new MessageReader(event).next());
	}

	@Override
	public Message toMessage() {
		return super.toMessage();
	}

}
