/*
 * Wraps a Logout message whose only own attribute is user. Setters change the message in place and
 * return this, null removes user, and user() returns null when it is absent.
 */
package io.mitenix.cosmos.datahub.messages.staff;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

public class Logout extends MessageEvent implements Serializable  {

    /**
     * Creates a new Logout event for the given ss and wraps its message.
     */
    public Logout(String ss) {this(new MessageEvent("Logout", ss).toMessage());}
    public Logout(MessageEvent event) { this(event.toMessage()); }
    public Logout(Message message) { super(message); }
    private Logout(Message message,String id) {
        // A null id fails here with NullPointerException.
        super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
    }

    @Override
    public Logout ts(Instant ts) {
		super.ts(ts);
		return this;
	}

    @Override
    public Logout ss(String ss) {
		super.ss(ss);
		return this;
	}

	public static Logout fromString(String event) {
        // Only the first message parsed from the text is used.
        return new Logout(new MessageReader(event).next());
    }

    public String user() {
        return !message.contains("user") ? null : message.get("user").asString();
    }

	public Logout user(String user) {
        if (user == null) message.remove("user");
        else this.message.set("user", user);
        return this;
	}

    @Override
	public Message toMessage() {
		return super.toMessage();
	}
}
