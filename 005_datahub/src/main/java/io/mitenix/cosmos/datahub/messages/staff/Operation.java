/*
 * Wraps an Operation message with user, server, process, operation and result attributes plus any
 * number of nested Parameter components, each holding a type and a name. parameterList() returns a
 * cached list built from those components; its mutating methods also edit the message, so list and
 * message stay in step. Positional inserts are refused because new components are only appended.
 * parameterList(List) replaces the whole set through that list, and the other setters write in
 * place, remove on null and return this.
 */
package io.mitenix.cosmos.datahub.messages.staff;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class Operation extends MessageEvent implements Serializable  {

    /**
     * Builds a new Operation event for the given ss and wraps its message.
     */
    public Operation(String ss) {this(new MessageEvent("Operation", ss).toMessage());}
    public Operation(MessageEvent event) { this(event.toMessage()); }
    public Operation(Message message) { super(message); }
    private Operation(Message message,String id) {
        // A null id throws NullPointerException.
        super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
    }

    @Override
    public Operation ts(Instant ts) {
		super.ts(ts);
		return this;
	}

    @Override
    public Operation ss(String ss) {
		super.ss(ss);
		return this;
	}

	public static Operation fromString(String event) {
        return new Operation(new MessageReader(event).next());
    }

    public String user() {
        return !message.contains("user") ? null : message.get("user").asString();
    }

    public String server() {
        return !message.contains("server") ? null : message.get("server").asString();
    }

    public String process() {
        return !message.contains("process") ? null : message.get("process").asString();
    }

    public String operation() {
        return !message.contains("operation") ? null : message.get("operation").asString();
    }

    public String result() {
        return !message.contains("result") ? null : message.get("result").asString();
    }

    /**
     * Cache for the synced list; it stays null until parameterList() is first called, and later
     * calls return the same instance.
     */
    private List<Parameter> parameterList = null;
    
    public List<Parameter> parameterList() {
        if ( this.parameterList != null ) return parameterList;
        // The list starts as a copy of the current Parameter components, each wrapped as a
        // Parameter.
        return this.parameterList = new ArrayList<Parameter>(
            message.components("Parameter")
            .stream()
            .map(c -> new Parameter(c))
            .collect(Collectors.toList())
        ) {

            @Override
            public boolean add(Parameter element) {
                super.add(element);
                // Appends the element's message as a new Parameter component, so the message
                // mirrors the list order.
                Operation.this.message.add(element.toMessage());
                return true;
            }
            
            @Override
            public void add(int index, Parameter element) {
                // Inserting at an index would leave the message order out of step with the list,
                // so it is refused.
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean remove(Object o) {
                if ( !(o instanceof Parameter) ) return false;
                boolean removed = super.remove(o);
                Operation.this.message.remove(((Parameter)o).toMessage());
                return removed;
            }

            @Override
            public Parameter remove(int index) {
                // Looks up the element and delegates to remove(Object), so the message component
                // is dropped too.
                Parameter element = get(index);
                this.remove(element);
                return element; 
            }

            @Override
            public boolean removeIf(Predicate<? super Parameter> filter) {
                // Matches are collected first and removed afterwards; for [a, b, c] with a filter
                // matching a and c, indices 0 and 2 give [a, c], removeAll drops both, the size
                // goes from 3 to 1 and the result is true.
                return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
            }

            // Returns true when at least one element was removed.
            @Override
            public boolean removeAll(Collection<?> c) {
                int size = size();
                // Each element goes through remove(Object), keeping the message in step.
                c.forEach(this::remove);
                return size() != size;
            }

            @Override
            public boolean addAll(Collection<? extends Parameter> c) {
                // Each element is appended through add, so each also becomes a message component.
                c.forEach(this::add);
                return true;
            }

            @Override
            public boolean addAll(int index, Collection<? extends Parameter> c) {
                throw new UnsupportedOperationException();
            }

            // Components can only be appended, so the Parameter components are written again in list order.
            @Override
            public Parameter set(int index, Parameter element) {
                // For [p0, p1], set(1, q) removes both components and appends p0 then q, so the
                // message order matches the list.
                Parameter old = super.set(index, element);
                Operation.this.message.components("Parameter").forEach(Operation.this.message::remove);
                forEach(p -> Operation.this.message.add(p.toMessage()));
                return old;
            }

            @Override
            public void clear() {
                super.clear();
                // Removes every Parameter component from the message, not just those the list
                // held.
                Operation.this.message.components("Parameter").forEach(Operation.this.message::remove);
            }
            
        };
    }

	public Operation user(String user) {
        if (user == null) message.remove("user");
        else this.message.set("user", user);
        return this;
	}

	public Operation server(String server) {
        if (server == null) message.remove("server");
        else this.message.set("server", server);
        return this;
	}

	public Operation process(String process) {
        if (process == null) message.remove("process");
        else this.message.set("process", process);
        return this;
	}

	public Operation operation(String operation) {
        if (operation == null) message.remove("operation");
        else this.message.set("operation", operation);
        return this;
	}

	public Operation result(String result) {
        if (result == null) message.remove("result");
        else this.message.set("result", result);
        return this;
	}

	public Operation parameterList(List<Parameter> parameter) {
        // Calling parameterList() first fills the cached field used in the lambda; the copy lets
        // the loop remove from the live list without ConcurrentModificationException. A null
        // argument then throws NullPointerException in addAll.
        new ArrayList<>(parameterList()).forEach(v -> parameterList.remove(v));
        parameterList.addAll(parameter);
        return this;
	}

    @Override
	public Message toMessage() {
		return super.toMessage();
	}

    /**
     * Typed view over one Parameter component; it keeps the Message given to it, and toMessage
     * returns that object, which is what the list adds or removes.
     */
    public static class Parameter implements Serializable {
        protected Message message;

        public Parameter() {
            this.message = new Message("Parameter");
        }
        
        public Parameter(Message message) {
            this.message = message;
        }

        public String type() {
            return !message.contains("type") ? null : message.get("type").asString();
        }

        public String name() {
            return !message.contains("name") ? null : message.get("name").asString();
        }

        public Parameter type(String type) {
            if (type == null) message.remove("type");
            else this.message.set("type", type);
            return this;
        }

        public Parameter name(String name) {
            if (name == null) message.remove("name");
            else this.message.set("name", name);
            return this;
        }

        public Message toMessage() {
            return message;
        }
    }
}
