/*
 * Wraps a Message event typed "OrderFinished" and reads and writes its id, code, observable,
 * actuation, incidents, description and remarks fields. The class holds no fields of its own: each
 * getter reads the inherited message, and each setter writes it and returns this, so setters chain
 * in any order. A getter returns null when its key is absent, and string setters delete the key on
 * null, so an unset field and a cleared field look the same. incidents() hands out a copied list
 * whose add, remove and clear calls also change the message.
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

public class OrderFinished extends MessageEvent implements Serializable {

	public OrderFinished(String ss) {
// The event type name is fixed here; only the ss value comes from the caller.
this(new MessageEvent("OrderFinished", ss).toMessage());
}

	public OrderFinished(MessageEvent event) {
    this(event.toMessage());
}

	public OrderFinished(Message message) {
    super(message);
}

	private OrderFinished(Message message, String id) {
    // requireNonNull throws NullPointerException with this text before set runs, so a null id
    // never reaches the message.
    super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
}

	@Override
	public OrderFinished ts(Instant ts) {
    super.ts(ts);
    return this;
}

	@Override
	public OrderFinished ss(String ss) {
    super.ss(ss);
    return this;
}

	public static OrderFinished fromString(String event) {
// Only the first message the reader yields is wrapped, whatever type it carries.
return new OrderFinished(new MessageReader(event).next());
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
    // new ArrayList copies the array, so the returned list does not see later changes made to the
    // message by other calls; a null array gives an empty list.
    String[] array = this.message.get("incidents").as(String[].class);
    return new ArrayList<String>(array != null ? Arrays.<String>asList(array) : Collections.emptyList()) {

    	@Override
    	public boolean add(String value) {
    		super.add(value);
    		OrderFinished.this.message.append("incidents", value);
    		return true;
    	}

    	@Override
    	public void add(int index, String element) {
    		// Positional inserts throw, since this list mirrors the field only through appends at
    		// its end.
    		throw new UnsupportedOperationException();
    	}

    	@Override
    	public boolean remove(Object value) {
    		if (!(value instanceof String)) return false;
    		super.remove(value);
    		OrderFinished.this.message.remove("incidents", value);
    		return true;
    	}

    	@Override
    	public String remove(int index) {
    		// Removal is by value through remove(Object), so duplicates lose their first copy: for
    		// [a, b, a], remove(2) returns "a" and leaves [b, a].
    		String element = get(index);
    		remove(element);
    		return element;
    	}

    	@Override
    	public boolean removeIf(Predicate<? super String> filter) {
    		// Matching elements are gathered into a separate list before any removal, since
    		// removing during the index scan would shift later elements.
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
			// The whole incidents key is deleted rather than each value, matching the now empty
			// local copy.
			OrderFinished.this.message.remove("incidents");
		}
	};
}
	public String description() {
return !message.contains("description") ? null : message.get("description").asString();
}
	public String remarks() {
return !message.contains("remarks") ? null : message.get("remarks").asString();
}


	public OrderFinished id(String id) {
	if (id == null) this.message.remove("id");
	else this.message.set("id", id);
	return this;
}
	public OrderFinished code(String code) {
	if (code == null) this.message.remove("code");
	else this.message.set("code", code);
	return this;
}
	public OrderFinished observable(String observable) {
	if (observable == null) this.message.remove("observable");
	else this.message.set("observable", observable);
	return this;
}
	public OrderFinished actuation(String actuation) {
	if (actuation == null) this.message.remove("actuation");
	else this.message.set("actuation", actuation);
	return this;
}
public OrderFinished  incidents(List<String> incidents) {
	// The list is handed to set as a whole, replacing the field, while the list view writes value
	// by value.
	this.message.set("incidents", incidents);
    return this;
}

	public OrderFinished description(String description) {
	if (description == null) this.message.remove("description");
	else this.message.set("description", description);
	return this;
}
	public OrderFinished remarks(String remarks) {
	if (remarks == null) this.message.remove("remarks");
	else this.message.set("remarks", remarks);
	return this;
}


@Override
public Message toMessage() {
	    return super.toMessage();
	}

	}
