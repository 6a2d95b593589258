/*
 * Wraps a status event around a Message with observable and group attributes and a list of
 * signals. Scalar setters store a value or remove it on null, and return this for chaining.
 * signals() returns a list that writes each add, remove or clear back to the message. Here remove
 * and removeAll report whether the list actually changed.
 */
package io.mitenix.cosmos.datahub.messages.monitoring;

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

public class Status extends MessageEvent implements Serializable {


	/**
	 * Creates a new event of type "Status" with the given ss value and wraps its message.
	 */
	public Status(String ss) {
		this(new MessageEvent("Status", ss).toMessage());
	}

	public Status(MessageEvent event) {
		this(event.toMessage());
	}

	public Status(Message message) {
		super(message);
	}

	/**
	 * Sets the id on the message before the superclass takes it; a null id throws
	 * NullPointerException.
	 */
	private Status(Message message, String id) {
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	public Status ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	public Status ss(String ss) {
		super.ss(ss);
		return this;
	}

	/**
	 * Only the first message from the reader is wrapped.
	 */
	public static Status fromString(String event) {
		return new Status(new MessageReader(event).next());
	}

	public String observable() {
		return !this.message.contains("observable") ? null : this.message.get("observable").asString();
	}

	public String group() {
		return !this.message.contains("group") ? null : this.message.get("group").asString();
	}

	/**
	 * Creates a new list on each call from the "signals" array, or an empty list when the array is
	 * null; the copy constructor does not append the loaded values again.
	 */
	public List<String> signals() {
		String[] array = this.message.get("signals").as(String[].class);
		return new ArrayList<String>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
			@Override
			public boolean add(String value) {
				super.add(value);
				message.append("signals", value);
				return true;
			}

			@Override
			public void add(int index, String element) {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean remove(Object value) {
				if(!(value instanceof String)) return false;
				// Returns the list's own result, so a value that was not present reports false,
				// while the message removal is still attempted.
				boolean removed = super.remove(value);
				message.remove("signals", value);
				return removed;
			}

			@Override
			public String remove(int index) {
				String element = get(index);
				remove(element);
				return element;
			}

			@Override
			public boolean removeIf(Predicate<? super String> filter) {
				return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i)))
						.mapToObj(this::get).collect(Collectors.toList()));
			}

			@Override
			public boolean removeAll(Collection<?> c) {
				// Compares the sizes before and after. Removing [b, x] from [a, b] gives 2 then 1,
				// so true; removing [x] alone gives false.
				int size = size();
				c.forEach(this::remove);
				return size() != size;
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
				// Clears the list and removes the whole "signals" attribute from the message.
				super.clear();
				message.remove("signals");
			}
		};
	}

	public Status observable(String observable) {
		if(observable == null) message.remove("observable");
		else message.set("observable", observable);
		return this;
	}

	public Status group(String group) {
		if(group == null) message.remove("group");
		else message.set("group", group);
		return this;
	}

	/**
	 * The list is passed directly to set, with no null branch.
	 */
	public Status signals(List<String> signals) {
		this.message.set("signals", signals);
		return this;
	}

	public Message toMessage() {
		return super.toMessage();
	}
}
