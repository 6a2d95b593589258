/*
 * Wraps a WorkReport message with orderId, employee, observable and comments attributes and a
 * multi-valued checks attribute. checks() returns a list copied from the message whose add, remove
 * and clear methods also update the message, so edits through it reach the event; positional
 * inserts are refused. checks(List) overwrites the attribute with a whole list. Scalar setters
 * write in place, remove on null and return this.
 */
package io.mitenix.cosmos.datahub.messages.staff;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class WorkReport extends MessageEvent implements Serializable  {

    /**
     * Builds a new WorkReport event for the given ss and wraps its message.
     */
    public WorkReport(String ss) {this(new MessageEvent("WorkReport", ss).toMessage());}
    public WorkReport(MessageEvent event) { this(event.toMessage()); }
    public WorkReport(Message message) { super(message); }
    private WorkReport(Message message,String id) {
        // A null id throws NullPointerException.
        super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
    }

    @Override
    public WorkReport ts(Instant ts) {
		super.ts(ts);
		return this;
	}

    @Override
    public WorkReport ss(String ss) {
		super.ss(ss);
		return this;
	}

	public static WorkReport fromString(String event) {
        return new WorkReport(new MessageReader(event).next());
    }

    public String orderId() {
        return !message.contains("orderId") ? null : message.get("orderId").asString();
    }

    public String employee() {
        return !message.contains("employee") ? null : message.get("employee").asString();
    }

    public String observable() {
        return !message.contains("observable") ? null : message.get("observable").asString();
    }

    public String comments() {
        return !message.contains("comments") ? null : message.get("comments").asString();
    }

    public List<String> checks() {
        // The attribute is read as a String array; a null array gives an empty list, so callers
        // always get a list.
        String[] array = message.get("checks").as(String[].class);
        // Not cached: each call copies the current values, so lists from separate calls do not see
        // each other's changes, though both write to the same message.
        return new ArrayList<String>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
            @Override
            public boolean add(String value) {
                super.add(value);
                WorkReport.this.message.append("checks", value);
                return true;
            }

            @Override
            public void add(int index, String element) {
                // Refused because the message is only appended to, so an indexed insert would
                // leave the list and message out of step.
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean remove(Object value) {
                if ( !(value instanceof String) ) return false;
                super.remove(value);
                WorkReport.this.message.remove("checks", value);
                return true;
            }

            @Override
            public String remove(int index) {
                // Looks up the element and delegates to remove(Object), so the message is updated
                // too.
                String element = get(index);
                this.remove(element);
                return element; 
            }

            @Override
            public boolean removeIf(Predicate<? super String> filter) {
                // Matching values are gathered before any removal, so indices stay valid while the
                // filter runs; with [a, b, c] and a filter matching b, index 1 yields [b] and
                // removeAll removes it.
                return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
            }

            @Override
            public boolean removeAll(Collection<?> c) {
                c.forEach(this::remove);
                return true;
            }

            @Override
            public boolean addAll(Collection<? extends String> c) {
                c.forEach(this::add);
                return true;
            }

            @Override
            public boolean addAll(int index, Collection<? extends String> c) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void clear() {
                super.clear();
                // Drops the whole checks attribute rather than each value.
                WorkReport.this.message.remove("checks");
            }
        };
    }

	public WorkReport orderId(String orderId) {
        if (orderId == null) message.remove("orderId");
        else this.message.set("orderId", orderId);
        return this;
	}

	public WorkReport employee(String employee) {
        if (employee == null) message.remove("employee");
        else this.message.set("employee", employee);
        return this;
	}

	public WorkReport observable(String observable) {
        if (observable == null) message.remove("observable");
        else this.message.set("observable", observable);
        return this;
	}

	public WorkReport comments(String comments) {
        if (comments == null) message.remove("comments");
        else this.message.set("comments", comments);
        return this;
	}

	public WorkReport checks(List<String> checks) {
        // Sets the attribute from the list as given; this does not go through the synced list
        // returned by checks().
        this.message.set("checks", checks);
        return this;
	}

    @Override
	public Message toMessage() {
		return super.toMessage();
	}
}
