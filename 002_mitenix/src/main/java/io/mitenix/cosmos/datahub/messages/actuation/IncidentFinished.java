/*
 * Wraps an "IncidentFinished" message event whose optional incident and observable text fields
 * live in the underlying message. Instances come from a fresh event built with the given ss value,
 * from an existing event or message, or from text parsed with MessageReader; the setters return
 * this so calls can be chained.
 */
package io.mitenix.cosmos.datahub.messages.actuation;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

public class IncidentFinished extends MessageEvent implements Serializable {

    public IncidentFinished(String ss) {
        this(new MessageEvent("IncidentFinished", ss).toMessage());
    }

    public IncidentFinished(MessageEvent message) {
        this(message.toMessage());
    }

    public IncidentFinished(Message message) {
        super(message);
    }

    private IncidentFinished(Message message, String id) {
        super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
    }

    /**
     * Returning this subtype rather than the base event keeps chained calls on IncidentFinished.
     */
    public IncidentFinished ts(Instant ts) {
        super.ts(ts);
        return this;
    }

    public IncidentFinished ss(String ss) {
        super.ss(ss);
        return this;
    }

    public static IncidentFinished fromString(String message) {
        // Only the first message read from the text is used.
        return new IncidentFinished(new MessageReader(message).next());
    }

    public String incident() {
        // An absent key yields null rather than an error.
        return !message.contains("incident") ? null : message.get("incident").asString();
    }

    public String observable() {
        return !message.contains("observable") ? null : message.get("observable").asString();
    }

    public IncidentFinished incident(String incident) {
        // Null clears the field, so incident() then returns null.
        if (incident == null)
            this.message.remove("incident");
        else
            this.message.set("incident", incident);
        return this;
    }

    public IncidentFinished observable(String observable) {
        if (observable == null)
            this.message.remove("observable");
        else
            this.message.set("observable", observable);
        return this;
    }

    public Message toMessage() {
    	return super.toMessage();
    }
}
