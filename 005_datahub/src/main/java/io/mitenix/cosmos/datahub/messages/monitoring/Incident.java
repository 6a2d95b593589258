/*
 * Wraps a monitoring incident event around a Message. Getters read named attributes; a missing key
 * gives null. Setters write or remove an attribute and return this for chaining. Origin and level
 * are stored as enum names and parsed back with valueOf. The variables list reads a string array
 * and writes each add, remove or clear back to the message.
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

public class Incident extends MessageEvent implements Serializable {

	public enum Origin { Manual, Auto }
	public enum Level { Low, Medium, High }


	/**
	 * Builds a new event of type "Incident" with the given ss value, then wraps its message.
	 */
	public Incident(String ss) {
		this(new MessageEvent("Incident", ss).toMessage());
	}

	public Incident(MessageEvent event) {
		this(event.toMessage());
	}

	public Incident(Message message) {
		super(message);
	}

	/**
	 * Puts the id on the message before the superclass takes it. A null id throws
	 * NullPointerException with the given text.
	 */
	private Incident(Message message, String id) {
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	public Incident ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	public Incident ss(String ss) {
		super.ss(ss);
		return this;
	}

	/**
	 * Only the first message read from the text is wrapped.
	 */
	public static Incident fromString(String event) {
		return new Incident(new MessageReader(event).next());
	}

	public String id() {
		return !this.message.contains("id") ? null : this.message.get("id").asString();
	}

	public Origin origin() {
		// valueOf throws IllegalArgumentException if the stored text is not Manual or Auto.
		return !this.message.contains("origin") ? null : Origin.valueOf(this.message.get("origin").asString());
	}

	public String name() {
		return !this.message.contains("name") ? null : this.message.get("name").asString();
	}

	public String place() {
		return !this.message.contains("place") ? null : this.message.get("place").asString();
	}

	public String observable() {
		return !this.message.contains("observable") ? null : this.message.get("observable").asString();
	}

	public Level level() {
		// Parsing fails with IllegalArgumentException unless the text is Low, Medium or High.
		return !this.message.contains("level") ? null : Level.valueOf(this.message.get("level").asString());
	}

	public String description() {
		return !this.message.contains("description") ? null : this.message.get("description").asString();
	}

	/**
	 * Builds a new list on each call; a null array gives an empty list. The copy constructor does
	 * not call add, so existing values are not appended again.
	 */
	public List<String> variables() {
		String[] array = this.message.get("variables").as(String[].class);
		return new ArrayList<String>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
			@Override
			public boolean add(String value) {
				super.add(value);
				// Appends to the "variables" attribute so the message grows with the list; always
				// reports true.
				message.append("variables", value);
				return true;
			}

			@Override
			public void add(int index, String element) {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean remove(Object value) {
				// Non-strings are ignored with false. Otherwise the value is removed from the list
				// and the message, and true is reported.
				if(!(value instanceof String)) return false;
				super.remove(value);
				message.remove("variables", value);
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
				return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i)))
						.mapToObj(this::get).collect(Collectors.toList()));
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
				message.remove("variables");
			}
		};
	}

	public String extraInfo() {
		return !this.message.contains("extraInfo") ? null : this.message.get("extraInfo").asString();
	}

	public Incident id(String id) {
		if(id == null) message.remove("id");
		else message.set("id", id);
		return this;
	}

	public Incident origin(Origin origin) {
		if(origin == null) message.remove("origin");
		else message.set("origin", origin.name());
		return this;
	}

	public Incident name(String name) {
		if(name == null) message.remove("name");
		else message.set("name", name);
		return this;
	}

	public Incident place(String place) {
		if(place == null) message.remove("place");
		else message.set("place", place);
		return this;
	}

	public Incident observable(String observable) {
		if(observable == null) message.remove("observable");
		else message.set("observable", observable);
		return this;
	}

	public Incident level(Level level) {
		if(level == null) message.remove("level");
		else message.set("level", level.name());
		return this;
	}

	public Incident description(String description) {
		if(description == null) message.remove("description");
		else message.set("description", description);
		return this;
	}

	/**
	 * Has no null branch; the list is handed directly to set.
	 */
	public Incident variables(List<String> variables) {
		this.message.set("variables", variables);
		return this;
	}

	public Incident extraInfo(String extraInfo) {
		if(extraInfo == null) message.remove("extraInfo");
		else message.set("extraInfo", extraInfo);
		return this;
	}

	public Message toMessage() {
		return super.toMessage();
	}
}
