/*
 * Wraps a Message event typed "Rollout" that carries an id, a State, an order code, a hint, start
 * and due dates, a notification and a conditions list. Dates are kept as plain strings and are
 * never parsed here, while the state is stored by constant name and read back with valueOf.
 * Getters return null for absent keys and setters delete keys on null. conditions() returns a
 * copied list whose changes also write to the message.
 */
package io.mitenix.cosmos.datahub.messages.actuation;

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

public class Rollout extends MessageEvent implements Serializable {

	/**
	 * state() parses stored names with valueOf, so a value outside Open, Aborted and Terminated
	 * makes it throw IllegalArgumentException.
	 */
	public enum State {Open, Aborted, Terminated}

	public Rollout(String ss) {
this(new MessageEvent("Rollout", ss).toMessage());
}

	public Rollout(MessageEvent event) {
    this(event.toMessage());
}

	public Rollout(Message message) {
    super(message);
}

	private Rollout(Message message, String id) {
    super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
}

	@Override
	public Rollout ts(Instant ts) {
    super.ts(ts);
    return this;
}

	@Override
	public Rollout ss(String ss) {
    super.ss(ss);
    return this;
}

	public static Rollout fromString(String event) {
// Wraps the first message the reader returns from the text.
return new Rollout(new MessageReader(event).next());
}

	public String id() {
return !message.contains("id") ? null : message.get("id").asString();
}
	public Rollout.State state() {
	// A stored "Aborted" yields State.Aborted; any other spelling, such as "aborted", throws.
	return !message.contains("state") ? null : Rollout.State.valueOf(message.get("state").asString());
}
	public String orderCode() {
return !message.contains("orderCode") ? null : message.get("orderCode").asString();
}
	public String hint() {
return !message.contains("hint") ? null : message.get("hint").asString();
}
	public String startDate() {
return !message.contains("startDate") ? null : message.get("startDate").asString();
}
	public String dueDate() {
return !message.contains("dueDate") ? null : message.get("dueDate").asString();
}
	public String notification() {
return !message.contains("notification") ? null : message.get("notification").asString();
}
public List<String> conditions() {
    String[] array = this.message.get("conditions").as(String[].class);
    return new ArrayList<String>(array != null ? Arrays.<String>asList(array) : Collections.emptyList()) {

    	@Override
    	public boolean add(String value) {
    		super.add(value);
    		Rollout.this.message.append("conditions", value);
    		return true;
    	}

    	@Override
    	public void add(int index, String element) {
    		throw new UnsupportedOperationException();
    	}

    	@Override
    	public boolean remove(Object value) {
    		if (!(value instanceof String)) return false;
    		// Returns false when no element matched.
    		boolean removed = super.remove(value);
    		// The message removal runs even when the local list had no match, and the return
    		// reflects only the local list.
    		Rollout.this.message.remove("conditions", value);
    		return removed;
    	}

    	@Override
    	public String remove(int index) {
    		String element = get(index);
    		// Removes by value, so for [x, y, x], remove(2) returns "x" but drops the first x,
    		// leaving [y, x].
    		remove(element);
    		return element;
    	}

    	@Override
    	public boolean removeIf(Predicate<? super String> filter) {
    		// Matches are gathered before removal, so index-based reads are not disturbed by the
    		// list shrinking.
    		return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
    	}

		@Override
		public boolean removeAll(Collection<?> c) {
			// Size is recorded first so the result reports any change: from [a, b], removeAll([c])
			// leaves size 2 and returns false, while removeAll([a, c]) returns true.
			int size = size();
			c.forEach(this::remove);
			return size() != size;
		}

		@Override
		public boolean addAll(Collection<? extends String> c) {
			// Each value passes through add(String) and is appended to the message too.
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
			// Clears the local copy, then deletes the conditions key as a whole.
			Rollout.this.message.remove("conditions");
		}
	};
}


	public Rollout id(String id) {
	if (id == null) this.message.remove("id");
	else this.message.set("id", id);
	return this;
}
	public Rollout state(Rollout.State state) {
	// Stores name(), so State.Terminated is written as "Terminated", which state() reads back.
	if (state == null) this.message.remove("state");
	else this.message.set("state", state.name());
	return this;
}
	public Rollout orderCode(String orderCode) {
	if (orderCode == null) this.message.remove("orderCode");
	else this.message.set("orderCode", orderCode);
	return this;
}
	public Rollout hint(String hint) {
	if (hint == null) this.message.remove("hint");
	else this.message.set("hint", hint);
	return this;
}
	public Rollout startDate(String startDate) {
	if (startDate == null) this.message.remove("startDate");
	else this.message.set("startDate", startDate);
	return this;
}
	public Rollout dueDate(String dueDate) {
	if (dueDate == null) this.message.remove("dueDate");
	else this.message.set("dueDate", dueDate);
	return this;
}
	public Rollout notification(String notification) {
	if (notification == null) this.message.remove("notification");
	else this.message.set("notification", notification);
	return this;
}
public Rollout  conditions(List<String> conditions) {
	// The list is given to set whole, replacing the field, unlike the value-by-value writes of
	// conditions().
	this.message.set("conditions", conditions);
    return this;
}

@Override
public Message toMessage() {
	    return super.toMessage();
	}

	}
