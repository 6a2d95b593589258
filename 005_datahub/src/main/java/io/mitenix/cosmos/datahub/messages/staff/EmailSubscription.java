/*
 * Wraps a message of type EmailSubscription so its recipient, emailSignature and action attributes
 * can be read and written through typed accessors. Every setter changes the wrapped message in
 * place and returns the same object for chaining. Getters return null when an attribute is absent,
 * and setters given null remove it, so absent and null mean the same thing.
 */
package io.mitenix.cosmos.datahub.messages.staff;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

public class EmailSubscription extends MessageEvent implements Serializable  {
    public enum Action {
        Add, Remove;
    }

    /**
     * Builds a fresh MessageEvent of type EmailSubscription for the given ss and wraps its
     * message.
     */
    public EmailSubscription(String ss) {this(new MessageEvent("EmailSubscription", ss).toMessage());}
    public EmailSubscription(MessageEvent event) { this(event.toMessage()); }
    public EmailSubscription(Message message) { super(message); }
    private EmailSubscription(Message message,String id) {
        // A null id throws NullPointerException before the superclass constructor runs.
        super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
    }

    /**
     * Narrows the return type so chained calls keep EmailSubscription methods available.
     */
    @Override
    public EmailSubscription ts(Instant ts) {
		super.ts(ts);
		return this;
	}

    @Override
    public EmailSubscription ss(String ss) {
		super.ss(ss);
		return this;
	}

	public static EmailSubscription fromString(String event) {
        return new EmailSubscription(new MessageReader(event).next());
    }

    public String recipient() {
        return !message.contains("recipient") ? null : message.get("recipient").asString();
    }

    public String emailSignature() {
        return !message.contains("emailSignature") ? null : message.get("emailSignature").asString();
    }

    public Action action() {
        // The stored text must match a constant name exactly, such as Add; any other value makes
        // valueOf throw IllegalArgumentException.
        return !message.contains("action") ? null : Action.valueOf(message.get("action").asString());
    }

	public EmailSubscription recipient(String recipient) {
        if (recipient == null) message.remove("recipient");
        else this.message.set("recipient", recipient);
        return this;
	}

	public EmailSubscription emailSignature(String emailSignature) {
        if (emailSignature == null) message.remove("emailSignature");
        else this.message.set("emailSignature", emailSignature);
        return this;
	}

	public EmailSubscription action(Action action) {
        if (action == null) message.remove("action");
        else this.message.set("action", action.name());
        return this;
	}

    @Override
	public Message toMessage() {
		return super.toMessage();
	}
}
