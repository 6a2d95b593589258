/*
 * Typed view over a MessageEvent of type ActivityConfiguration whose Message carries observer,
 * activity and result attributes. Every getter and setter works directly on the inherited message,
 * so there is no separate state to keep in sync. Setters return this for chaining, and a null
 * argument removes the key rather than storing null, so a later string getter returns null.
 */
package io.mitenix.cosmos.datahub.messages.actuation;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

public class ActivityConfiguration extends MessageEvent implements Serializable  {

    /**
     * Starts a new event tagged ActivityConfiguration with the given ss.
     */
    public ActivityConfiguration(String ss) {
        this(new MessageEvent("ActivityConfiguration", ss).toMessage());
    }

    /**
     * Adopts the Message from the event's toMessage; its type is not changed here.
     */
    public ActivityConfiguration(MessageEvent event) {
        this(event.toMessage());
    }

    public ActivityConfiguration(Message message) {
        super(message);
    }

    private ActivityConfiguration(Message message, String id) {
        super(message.set("id", Objects.requireNonNull(id,"Assertion Id cannot be null")));
    }

    /**
     * Overridden only to narrow the return type for chaining; the timestamp itself is handled by
     * MessageEvent.
     */
    @Override
    public ActivityConfiguration ts(Instant ts) {
        super.ts(ts);
        return this;
    }

    @Override
    public ActivityConfiguration ss(String ss) {
        super.ss(ss);
        return this;
     }

    /**
     * Only the first message read from the text is used.
     */
    public static ActivityConfiguration fromString(String event) {
        return new ActivityConfiguration(new MessageReader(event).next());
    }

    public String observer() {
        return !message.contains("observer") ? null : message.get("observer").asString();
    }

    public String activity() {
        return !message.contains("activity") ? null : message.get("activity").asString();
    }

    /**
     * Unlike the string getters, this read is not preceded by a contains check.
     */
    public Boolean result() {
        return message.get("result").asBoolean();
    }

    public ActivityConfiguration observer(String observer) {
        if(observer == null) this.message.remove("observer");
        else this.message.set("observer", observer);
        return this;
    }

    public ActivityConfiguration activity(String activity) {
        if(activity == null) this.message.remove("activity");
        else this.message.set("activity", activity);
        return this;
    }

    /**
     * For example, result(null) after result(true) deletes the key instead of storing false.
     */
    public ActivityConfiguration result(Boolean result) {
        if(result == null) this.message.remove("result");
        else this.message.set("result", result);
        return this;
    }

    @Override
    public Message toMessage() {
        return super.toMessage();
    }

}
