/*
 * Typed wrapper for a MessageEvent of type OperationCancelled whose Message carries id,
 * observable, actuation and reason attributes. Every getter returns null when its key is absent,
 * and every setter writes the inherited message in place and returns this for chaining. Passing
 * null to a setter deletes the key, so getters read null afterwards, and the message returned by
 * toMessage carries all changes.
 */
package io.mitenix.cosmos.datahub.messages.actuation;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

public class OperationCancelled extends MessageEvent implements Serializable  {

    /**
     * Creates an event of type OperationCancelled holding the given ss.
     */
    public OperationCancelled(String ss) {
        this(new MessageEvent("OperationCancelled", ss).toMessage());
    }

    /**
     * Takes the Message from the event's toMessage, keeping its existing type.
     */
    public OperationCancelled(MessageEvent event) {
        this(event.toMessage());
    }

    public OperationCancelled(Message message) {
        super(message);
    }

    private OperationCancelled(Message message, String id) {
        super(message.set("id", Objects.requireNonNull(id,"Assertion Id cannot be null")));
    }

    /**
     * Narrows the return type so chains stay OperationCancelled; MessageEvent stores the
     * timestamp.
     */
    @Override
    public OperationCancelled ts(Instant ts) {
        super.ts(ts);
        return this;
    }

    @Override
    public OperationCancelled ss(String ss) {
        super.ss(ss);
        return this;
     }

    /**
     * Parses the text and wraps only the first message the reader yields.
     */
    public static OperationCancelled fromString(String event) {
        return new OperationCancelled(new MessageReader(event).next());
    }

    /**
     * Reads the id key from the message, returning null when it is missing.
     */
    public String id() {
        return !message.contains("id") ? null : message.get("id").asString();
    }

    public String observable() {
        return !message.contains("observable") ? null : message.get("observable").asString();
    }

    public String actuation() {
        return !message.contains("actuation") ? null : message.get("actuation").asString();
    }

    public String reason() {
        return !message.contains("reason") ? null : message.get("reason").asString();
    }

    /**
     * A null id removes the key, so id() then returns null.
     */
    public OperationCancelled id(String id) {
        if(id == null) this.message.remove("id");
        else this.message.set("id", id);
        return this;
    }

    public OperationCancelled observable(String observable) {
        if(observable == null) this.message.remove("observable");
        else this.message.set("observable", observable);
        return this;
    }

    public OperationCancelled actuation(String actuation) {
        if(actuation == null) this.message.remove("actuation");
        else this.message.set("actuation", actuation);
        return this;
    }

    public OperationCancelled reason(String reason) {
        if(reason == null) this.message.remove("reason");
        else this.message.set("reason", reason);
        return this;
    }

    @Override
    public Message toMessage() {
        return super.toMessage();
    }

}
