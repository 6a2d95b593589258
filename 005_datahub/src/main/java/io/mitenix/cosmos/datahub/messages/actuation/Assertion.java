/*
 * Typed wrapper for a MessageEvent of type Assertion with code and observable attributes plus a
 * repeated Attribute component holding name/value pairs. Scalar setters write the inherited
 * message in place, and null removes the key. Attribute components are exposed through a cached
 * list whose mutators also add or remove the matching component in the message, so list and
 * message stay aligned only while changes go through that list. Index-based inserts are rejected,
 * because the message only appends components.
 */
package io.mitenix.cosmos.datahub.messages.actuation;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class Assertion extends MessageEvent implements Serializable  {

    /**
     * Creates an event of type Assertion with the given ss.
     */
    public Assertion(String ss) {
        this(new MessageEvent("Assertion", ss).toMessage());
    }

    public Assertion(MessageEvent event) {
        this(event.toMessage());
    }

    public Assertion(Message message) {
        super(message);
    }

    private Assertion(Message message, String id) {
        super(message.set("id", Objects.requireNonNull(id,"Assertion Id cannot be null")));
    }

    @Override
    public Assertion ts(Instant ts) {
        super.ts(ts);
        return this;
    }

    @Override
    public Assertion ss(String ss) {
        super.ss(ss);
        return this;
     }

    /**
     * Only the first message parsed from the text is wrapped.
     */
    public static Assertion fromString(String event) {
        return new Assertion(new MessageReader(event).next());
    }


    public String code() {
        return !message.contains("code") ? null : message.get("code").asString();
    }

    public String observable() {
        return !message.contains("observable") ? null : message.get("observable").asString();
    }

    /**
     * Built on the first attributeList() call and reused afterwards; components added to the
     * message by other means later are not picked up.
     */
    private List<Attribute> attributeList = null;

    /**
     * Wraps each Attribute component of the message in an Attribute, so editing an element's name
     * or value writes through to that wrapped Message.
     */
    public List<Attribute> attributeList() {
        if(attributeList != null) return attributeList;
        return attributeList = new ArrayList<Attribute>(message.components("Attribute").stream().map(c -> new Attribute(c)).collect(Collectors.toList())){
            @Override
            public boolean add(Attribute element) {
                // List and message are updated together, so add always appends in both and returns
                // true.
                super.add(element);
                message.add(element.toMessage());
                return true;
            }

            @Override
            public void add(int index, Attribute element) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean remove(Object o) {
                // Removal relies on Attribute's inherited identity equality, so only the same
                // instance is removed; any Attribute argument yields true even if it was absent.
                if(!(o instanceof Attribute)) return false;
                super.remove(o);
                message.remove(((Attribute) o).toMessage());
                return true;
            }

            @Override
            public Attribute remove(int index) {
                // Routes through remove(Object) so the message component is dropped too.
                Attribute element = get(index);
                remove(element);
                return element;
            }

            @Override
            public boolean removeIf(java.util.function.Predicate<? super Attribute> filter) {
                // Matching elements are collected first and then removed, so no removal shifts the
                // indices still being tested; for example, with three elements where indices 0 and
                // 2 match, both are gathered and then each is removed.
                return removeAll(IntStream.range(0, size()).filter(i-> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
            }

            @Override
            public boolean removeAll(Collection<?> c) {
                // Each element goes through the overridden remove, keeping the message in step;
                // the result is true whether or not anything changed.
                c.forEach(this::remove);
                return true;
            }

            @Override
            public boolean addAll(Collection<? extends Attribute> c) {
                c.forEach(this::add);
                return true;
            }

            @Override
            public boolean addAll(int index, Collection<? extends Attribute> c) {
                throw new UnsupportedOperationException();
            }
        };
    }

    public Assertion code(String code) {
        if(code == null) this.message.remove("code");
        else this.message.set("code", code);
        return this;
    }

    public Assertion observable(String observable) {
        if(observable == null) this.message.remove("observable");
        else this.message.set("observable", observable);
        return this;
    }

    /**
     * Replaces all attributes: calling attributeList() first ensures the cached field is set, and
     * iterating over a copy lets removals run without disturbing the loop. A null list throws
     * NullPointerException only after the old attributes are already gone.
     */
    public Assertion attributeList(List<Attribute> attribute) {
        new ArrayList<>(attributeList()).forEach(v -> attributeList.remove(v));
        attributeList.addAll(attribute);
        return this;
    }

    /**
     * Name/value pair stored as its own Message of type Attribute, which the outer list adds to or
     * removes from the Assertion message.
     */
    public static class Attribute implements Serializable {
        protected Message message;

        public Attribute() {
            message = new Message("Attribute");
        }

        public Attribute(Message message) {
            // Keeps the given Message without copying, so setters change that same object.
            this.message = message;
        }

        public String name() {
            return !message.contains("name") ? null : message.get("name").asString();
        }

        public String value() {
            return !message.contains("value") ? null : message.get("value").asString();
        }

        public Attribute name(String name) {
            if(name == null) this.message.remove("name");
            else this.message.set("name", name);
            return this;
        }

        public Attribute value(String value) {
            if(value == null) this.message.remove("value");
            else this.message.set("value", value);
            return this;
        }

        public Message toMessage() {
            return message;
        }
    }

    @Override
    public Message toMessage() {
        return super.toMessage();
    }

}
