/*
 * Wraps a Message event typed "OrderStarted" that holds order fields, an enum category and an
 * optional nested Outsourcing component with its own recipient, cc and bcc. Scalar fields are
 * stored as strings on the event message. The category is stored by constant name and parsed back
 * with valueOf. Outsourcing data lives in a separate Message named "Outsourcing" that is added to
 * the event as a component, and the outer getter and setter find it by that name. The list views
 * from incidents(), cc() and bcc() are copies whose mutating calls also write to the message they
 * came from.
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

public class OrderStarted extends MessageEvent implements Serializable {

	/**
	 * Constants are written by name() and read by valueOf, so renaming one makes stored values
	 * with the old name throw IllegalArgumentException on read.
	 */
	public enum Category {Preventive, Corrective, Administrative}

	private List<Outsourcing> outsourcingList = null;

	public OrderStarted(String ss) {
// Fixes the event type name; the caller supplies only ss.
this(new MessageEvent("OrderStarted", ss).toMessage());
}

	public OrderStarted(MessageEvent event) {
    this(event.toMessage());
}

	public OrderStarted(Message message) {
    super(message);
}

	private OrderStarted(Message message, String id) {
    // A null id fails fast with NullPointerException before the message is touched.
    super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
}

	@Override
	public OrderStarted ts(Instant ts) {
    super.ts(ts);
    return this;
}

	@Override
	public OrderStarted ss(String ss) {
    super.ss(ss);
    return this;
}

	public static OrderStarted fromString(String event) {
// Parses the text and wraps only the first message the reader returns.
return new OrderStarted(new MessageReader(event).next());
}

	public String id() {
return !message.contains("id") ? null : message.get("id").asString();
}
	public String code() {
return !message.contains("code") ? null : message.get("code").asString();
}
	public String observable() {
return !message.contains("observable") ? null : message.get("observable").asString();
}
	public String actuation() {
return !message.contains("actuation") ? null : message.get("actuation").asString();
}
public List<String> incidents() {
    // The array is copied into a fresh ArrayList on each call, so two calls return independent
    // lists that share only the underlying message.
    String[] array = this.message.get("incidents").as(String[].class);
    return new ArrayList<String>(array != null ? Arrays.<String>asList(array) : Collections.emptyList()) {

    	@Override
    	public boolean add(String value) {
    		super.add(value);
    		// After the local add, the value is appended to the message, so the field keeps the
    		// same order as the list.
    		OrderStarted.this.message.append("incidents", value);
    		return true;
    	}

    	@Override
    	public void add(int index, String element) {
    		throw new UnsupportedOperationException();
    	}

    	@Override
    	public boolean remove(Object value) {
    		if (!(value instanceof String)) return false;
    		super.remove(value);
    		OrderStarted.this.message.remove("incidents", value);
    		return true;
    	}

    	@Override
    	public String remove(int index) {
    		String element = get(index);
    		// Delegates to remove(Object), so an index pointing at a later duplicate still removes
    		// the first equal element.
    		remove(element);
    		return element;
    	}

    	@Override
    	public boolean removeIf(Predicate<? super String> filter) {
    		// Collects matches first; removing inside the index stream would shift elements and
    		// change size() mid-scan.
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
			OrderStarted.this.message.remove("incidents");
		}
	};
}
	public String dueDate() {
return !message.contains("dueDate") ? null : message.get("dueDate").asString();
}
	public String input() {
return !message.contains("input") ? null : message.get("input").asString();
}
	public OrderStarted.Category category() {
	// valueOf needs an exact constant name: a stored "Preventive" gives Preventive, while
	// "preventive" throws IllegalArgumentException.
	return !message.contains("category") ? null : OrderStarted.Category.valueOf(message.get("category").asString());
}
	public OrderStarted.Outsourcing outsourcing() {
	// Only the first Outsourcing component is wrapped; with none, the method returns null.
	java.util.List<io.mitenix.alexandria.message.Message> components = this.message.components("Outsourcing");
	return components.isEmpty() ? null : new OrderStarted.Outsourcing(components.get(0));
}


	public OrderStarted id(String id) {
	if (id == null) this.message.remove("id");
	else this.message.set("id", id);
	return this;
}
	public OrderStarted code(String code) {
	if (code == null) this.message.remove("code");
	else this.message.set("code", code);
	return this;
}
	public OrderStarted observable(String observable) {
	if (observable == null) this.message.remove("observable");
	else this.message.set("observable", observable);
	return this;
}
	public OrderStarted actuation(String actuation) {
	if (actuation == null) this.message.remove("actuation");
	else this.message.set("actuation", actuation);
	return this;
}
public OrderStarted  incidents(List<String> incidents) {
	this.message.set("incidents", incidents);
    return this;
}
	public OrderStarted dueDate(String dueDate) {
	if (dueDate == null) this.message.remove("dueDate");
	else this.message.set("dueDate", dueDate);
	return this;
}
	public OrderStarted input(String input) {
	if (input == null) this.message.remove("input");
	else this.message.set("input", input);
	return this;
}
	public OrderStarted category(OrderStarted.Category category) {
	// Stored as name(), so Category.Corrective becomes "Corrective", the form category() parses
	// back.
	if (category == null) this.message.remove("category");
	else this.message.set("category", category.name());
	return this;
}
	public OrderStarted outsourcing(OrderStarted.Outsourcing outsourcing) {
	// Existing Outsourcing components are removed before the new one is added, so this setter
	// replaces rather than accumulates components; a null argument just clears them.
	this.message.components("Outsourcing").forEach(v -> this.message.remove(v));
	if (outsourcing != null) this.message.add(outsourcing.toMessage());
	return this;
}


@Override
public Message toMessage() {
	    return super.toMessage();
	}

	/**
	 * Holds its data in its own Message rather than in the event; that message reaches the event
	 * through outsourcing(Outsourcing), which adds toMessage().
	 */
	public static class Outsourcing implements Serializable {
protected Message message;

public Outsourcing() {
	    // The message is named "Outsourcing", the same name outsourcing() looks up among the
	    // event's components.
	    this.message = new Message("Outsourcing");
	}

	public Outsourcing(Message message) {
	    // Keeps the given message as is, so reads and writes through this wrapper act on that same
	    // object.
	    this.message = message;
	}

	public String recipient() {
return !message.contains("recipient") ? null : message.get("recipient").asString();
}
public List<String> cc() {
    // Like incidents(), cc is returned as a copy whose add, remove and clear also update the cc
    // field of this component's message.
    String[] array = this.message.get("cc").as(String[].class);
    return new ArrayList<String>(array != null ? Arrays.<String>asList(array) : Collections.emptyList()) {

    	@Override
    	public boolean add(String value) {
    		super.add(value);
    		// Outsourcing.this points at the component wrapper, so values go to the nested
    		// message, not to the event.
    		OrderStarted.Outsourcing.this.message.append("cc", value);
    		return true;
    	}

    	@Override
    	public void add(int index, String element) {
    		throw new UnsupportedOperationException();
    	}

    	@Override
    	public boolean remove(Object value) {
    		if (!(value instanceof String)) return false;
    		super.remove(value);
    		OrderStarted.Outsourcing.this.message.remove("cc", value);
    		return true;
    	}

    	@Override
    	public String remove(int index) {
    		String element = get(index);
    		remove(element);
    		return element;
    	}

    	@Override
    	public boolean removeIf(Predicate<? super String> filter) {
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
			// Deletes the cc key from the component message in one step.
			OrderStarted.Outsourcing.this.message.remove("cc");
		}
	};
}
public List<String> bcc() {
    // bcc mirrors cc but writes to the separate bcc key.
    String[] array = this.message.get("bcc").as(String[].class);
    return new ArrayList<String>(array != null ? Arrays.<String>asList(array) : Collections.emptyList()) {

    	@Override
    	public boolean add(String value) {
    		super.add(value);
    		OrderStarted.Outsourcing.this.message.append("bcc", value);
    		return true;
    	}

    	@Override
    	public void add(int index, String element) {
    		throw new UnsupportedOperationException();
    	}

    	@Override
    	public boolean remove(Object value) {
    		if (!(value instanceof String)) return false;
    		super.remove(value);
    		OrderStarted.Outsourcing.this.message.remove("bcc", value);
    		return true;
    	}

    	@Override
    	public String remove(int index) {
    		String element = get(index);
    		remove(element);
    		return element;
    	}

    	@Override
    	public boolean removeIf(Predicate<? super String> filter) {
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
			OrderStarted.Outsourcing.this.message.remove("bcc");
		}
	};
}


	public Outsourcing recipient(String recipient) {
	if (recipient == null) this.message.remove("recipient");
	else this.message.set("recipient", recipient);
	return this;
}
public Outsourcing  cc(List<String> cc) {
	// Hands the whole list to set, unlike the per-value writes of the cc() view.
	this.message.set("cc", cc);
    return this;
}
public Outsourcing  bcc(List<String> bcc) {
	this.message.set("bcc", bcc);
    return this;
}

	public Message toMessage() {
	    // Returns the held message itself, not a copy, so changes to it show through this wrapper.
	    return message;
	}

	}


}
