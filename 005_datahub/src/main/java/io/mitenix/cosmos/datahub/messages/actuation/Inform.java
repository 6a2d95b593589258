/*
 * Typed wrapper for a MessageEvent of type Inform with order and observable attributes plus a
 * repeated Predicate component of action/object pairs. Scalar setters write the inherited message
 * in place, and null removes the key. Predicate components are exposed through a lazily built,
 * cached list whose add and remove calls mirror each change into the message, keeping both aligned
 * as long as edits go through that list. Positional inserts throw, because the message only
 * appends components.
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

public class Inform extends MessageEvent implements Serializable  {

    /**
     * Starts an event of type Inform carrying the given ss.
     */
    public Inform(String ss) {
        this(new MessageEvent("Inform", ss).toMessage());
    }

    public Inform(MessageEvent event) {
        this(event.toMessage());
    }

    public Inform(Message message) {
        super(message);
    }

    private Inform(Message message, String id) {
        super(message.set("id", Objects.requireNonNull(id,"Assertion Id cannot be null")));
    }

    @Override
    public Inform ts(Instant ts) {
        super.ts(ts);
        return this;
    }

    @Override
    public Inform ss(String ss) {
        super.ss(ss);
        return this;
     }

    /**
     * Wraps only the first message read from the text.
     */
    public static Inform fromString(String event) {
        return new Inform(new MessageReader(event).next());
    }


    public String order() {
        return !message.contains("order") ? null : message.get("order").asString();
    }

    public String observable() {
        return !message.contains("observable") ? null : message.get("observable").asString();
    }

    /**
     * Filled on the first predicateList() call and reused; Predicate components added to the
     * message directly later are not reflected.
     */
    private List<Predicate> predicateList = null;

    /**
     * Each Predicate component of the message is wrapped in a Predicate, so editing an element's
     * action or object changes that wrapped Message.
     */
    public List<Predicate> predicateList() {
        if(predicateList != null) return predicateList;
        return predicateList = new ArrayList<Predicate>(message.components("Predicate").stream().map(c -> new Predicate(c)).collect(Collectors.toList())){
            @Override
            public boolean add(Predicate element) {
                // Both the list and the message get the element, and true is always returned.
                super.add(element);
                message.add(element.toMessage());
                return true;
            }

            @Override
            public void add(int index, Predicate element) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean remove(Object o) {
                // Matching uses Predicate's inherited identity equality, so only the same instance
                // is removed; any Predicate argument returns true even if absent.
                if(!(o instanceof Predicate)) return false;
                super.remove(o);
                message.remove(((Predicate) o).toMessage());
                return true;
            }

            @Override
            public Predicate remove(int index) {
                // Delegates to remove(Object) so the message component is removed as well.
                Predicate element = get(index);
                remove(element);
                return element;
            }

            // The filter type is fully qualified because the nested Predicate class hides
            // java.util.function.Predicate inside this file.
            @Override
            public boolean removeIf(java.util.function.Predicate<? super Predicate> filter) {
                // Matches are gathered before any removal, so index shifts cannot skip elements;
                // with indices 1 and 2 matching in a three-element list, both are collected, then
                // each is removed.
                return removeAll(IntStream.range(0, size()).filter(i-> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
            }

            @Override
            public boolean removeAll(Collection<?> c) {
                // Each removal goes through the overridden remove to update the message; the
                // result is true regardless of change.
                c.forEach(this::remove);
                return true;
            }

            @Override
            public boolean addAll(Collection<? extends Predicate> c) {
                c.forEach(this::add);
                return true;
            }

            @Override
            public boolean addAll(int index, Collection<? extends Predicate> c) {
                throw new UnsupportedOperationException();
            }
        };
    }

    public Inform order(String order) {
        if(order == null) this.message.remove("order");
        else this.message.set("order", order);
        return this;
    }

    public Inform observable(String observable) {
        if(observable == null) this.message.remove("observable");
        else this.message.set("observable", observable);
        return this;
    }

    /**
     * Replaces all predicates: predicateList() is called first so the cached field exists, and a
     * copy is iterated so removals are safe during the loop. A null list throws
     * NullPointerException only after the old predicates are removed.
     */
    public Inform predicateList(List<Predicate> predicate) {
        new ArrayList<>(predicateList()).forEach(v -> predicateList.remove(v));
        predicateList.addAll(predicate);
        return this;
    }

    /**
     * An action/object pair stored as its own Message of type Predicate, which the outer list
     * appends to or removes from the Inform message.
     */
    public static class Predicate implements Serializable {
        protected Message message;

        public Predicate() {
            message = new Message("Predicate");
        }

        public Predicate(Message message) {
            // Holds the given Message directly, so setters modify that object.
            this.message = message;
        }

        public String action() {
            return !message.contains("action") ? null : message.get("action").asString();
        }

        public String object() {
            return !message.contains("object") ? null : message.get("object").asString();
        }

        public Predicate action(String action) {
            if(action == null) this.message.remove("action");
            else this.message.set("action", action);
            return this;
        }

        public Predicate object(String object) {
            if(object == null) this.message.remove("object");
            else this.message.set("object", object);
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
