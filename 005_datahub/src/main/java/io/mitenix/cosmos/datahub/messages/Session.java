/*
 * Wraps an alexandria MessageEvent of type Session. It adds only constructors, a text parser and
 * ts/ss overrides that return Session, so chained calls keep the subtype.
 */
package io.mitenix.cosmos.datahub.messages;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

public class Session extends MessageEvent implements Serializable  {

    /**
     * Builds a fresh event whose Message type is Session and which carries the given ss value.
     */
    public Session(String ss) {
        this(new MessageEvent("Session", ss).toMessage());
    }

    public Session(MessageEvent event) {
        this(event.toMessage());
    }

    public Session(Message message) {
        super(message);
    }

    private Session(Message message, String id) {
        super(message.set("id", Objects.requireNonNull(id,"Assertion Id cannot be null")));
    }

    @Override
    public Session ts(Instant ts) {
        super.ts(ts);
        return this;
    }

    @Override
    public Session ss(String ss) {
        super.ss(ss);
        return this;
     }

    /**
     * MessageReader parses the text; only the first message it yields is kept.
     */
    public static Session fromString(String event) {
        return new Session(new MessageReader(event).next());
    }

    @Override
    public Message toMessage() {
        return super.toMessage();
    }

}
