/*
 * Typed wrapper for a MessageEvent of type ActivityInstalled whose Message carries observer,
 * activity and result. Getters and setters operate on the inherited message directly, so changes
 * show up in toMessage. Every setter returns this, and a null argument removes the key, after
 * which observer or activity read back as null.
 */
package io.mitenix.cosmos.datahub.messages.actuation;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

public class ActivityInstalled extends MessageEvent implements Serializable  {

    /**
     * Starts an event of type ActivityInstalled holding the given ss.
     */
    public ActivityInstalled(String ss) {
        this(new MessageEvent("ActivityInstalled", ss).toMessage());
    }

    /**
     * Wraps the Message from the event's toMessage, keeping whatever type it carries.
     */
    public ActivityInstalled(MessageEvent event) {
        this(event.toMessage());
    }

    public ActivityInstalled(Message message) {
        super(message);
    }

    private ActivityInstalled(Message message, String id) {
        super(message.set("id", Objects.requireNonNull(id,"Assertion Id cannot be null")));
    }

    /**
     * Override narrows the return type so chains keep ActivityInstalled; MessageEvent keeps the
     * value.
     */
    @Override
    public ActivityInstalled ts(Instant ts) {
        super.ts(ts);
        return this;
    }

    @Override
    public ActivityInstalled ss(String ss) {
        super.ss(ss);
        return this;
     }

    /**
     * Only the first message read from the string is wrapped.
     */
    public static ActivityInstalled fromString(String event) {
        return new ActivityInstalled(new MessageReader(event).next());
    }

    public String observer() {
        return !message.contains("observer") ? null : message.get("observer").asString();
    }

    public String activity() {
        return !message.contains("activity") ? null : message.get("activity").asString();
    }

    /**
     * Read without the contains guard the string getters use.
     */
    public Boolean result() {
        return message.get("result").asBoolean();
    }

    public ActivityInstalled observer(String observer) {
        if(observer == null) this.message.remove("observer");
        else this.message.set("observer", observer);
        return this;
    }

    public ActivityInstalled activity(String activity) {
        if(activity == null) this.message.remove("activity");
        else this.message.set("activity", activity);
        return this;
    }

    /**
     * A null result removes the key rather than storing false.
     */
    public ActivityInstalled result(Boolean result) {
        if(result == null) this.message.remove("result");
        else this.message.set("result", result);
        return this;
    }

    @Override
    public Message toMessage() {
        return super.toMessage();
    }

}
