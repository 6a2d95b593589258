/*
 * Typed wrapper for a MessageEvent of type ActivityDisabled whose Message holds observer, activity
 * and result. Getters read and setters write the inherited message in place, and each setter
 * returns this so calls chain. A null passed to a setter removes that key, which makes the
 * matching string getter report null.
 */
package io.mitenix.cosmos.datahub.messages.actuation;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

public class ActivityDisabled extends MessageEvent implements Serializable  {

    /**
     * Creates an event of type ActivityDisabled carrying the given ss.
     */
    public ActivityDisabled(String ss) {
        this(new MessageEvent("ActivityDisabled", ss).toMessage());
    }

    /**
     * Uses the Message from the other event's toMessage without retyping it.
     */
    public ActivityDisabled(MessageEvent event) {
        this(event.toMessage());
    }

    public ActivityDisabled(Message message) {
        super(message);
    }

    private ActivityDisabled(Message message, String id) {
        super(message.set("id", Objects.requireNonNull(id,"Assertion Id cannot be null")));
    }

    /**
     * Narrows the return type so chained calls stay ActivityDisabled; storage is done by
     * MessageEvent.
     */
    @Override
    public ActivityDisabled ts(Instant ts) {
        super.ts(ts);
        return this;
    }

    @Override
    public ActivityDisabled ss(String ss) {
        super.ss(ss);
        return this;
     }

    /**
     * Parses the text and keeps just the first message the reader returns.
     */
    public static ActivityDisabled fromString(String event) {
        return new ActivityDisabled(new MessageReader(event).next());
    }

    public String observer() {
        return !message.contains("observer") ? null : message.get("observer").asString();
    }

    public String activity() {
        return !message.contains("activity") ? null : message.get("activity").asString();
    }

    /**
     * This read is not guarded by contains, unlike observer and activity.
     */
    public Boolean result() {
        return message.get("result").asBoolean();
    }

    public ActivityDisabled observer(String observer) {
        if(observer == null) this.message.remove("observer");
        else this.message.set("observer", observer);
        return this;
    }

    public ActivityDisabled activity(String activity) {
        if(activity == null) this.message.remove("activity");
        else this.message.set("activity", activity);
        return this;
    }

    /**
     * Null removes result from the message rather than setting it to false.
     */
    public ActivityDisabled result(Boolean result) {
        if(result == null) this.message.remove("result");
        else this.message.set("result", result);
        return this;
    }

    @Override
    public Message toMessage() {
        return super.toMessage();
    }

}
