/*
 * Wraps a message as an observer assertion whose fields live in that message, not in Java fields.
 * Every public constructor ends in the private one, which rejects a null id and writes it into the
 * message. Getters read from the message and setters write to it, returning this so calls can be
 * chained. The two activity accessors return editable lists whose add, remove and clear calls also
 * update the matching message field.
 */
package io.mitenix.cosmos.datahub.messages.universe;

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

public class ObserverAssertion extends SoftwareAssertion implements Serializable {

	public ObserverAssertion(String ss, String id) {
		// Builds a new message of type "ObserverAssertion" under the given ss, then the private
		// constructor adds the id.
		this(new MessageEvent("ObserverAssertion", ss).toMessage(), id);
	}

	public ObserverAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	public ObserverAssertion(Message message) {
		// The id is read from the message and then written back by the private constructor, so a
		// message whose id reads as null is rejected there.
		this(message, message.get("id").asString());
	}

	private ObserverAssertion(Message message, String id) {
		// requireNonNull runs before set, so a null id throws NullPointerException and the message
		// is not touched.
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	@Override public String id() { return message.get("id").asString(); }

	@Override public ObserverAssertion ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override public ObserverAssertion ss(String ss) {
		super.ss(ss);
		return this;
	}

	/**
	 * A message with no "enabled" entry counts as enabled.
	 */
	@Override public boolean enabled() { return (boolean) message.get("enabled").asOptional(boolean.class).orElse(true); }

	@Override public ObserverAssertion enabled(boolean enabled) {
		message.set("enabled", enabled);
		return this;
	}

	public static ObserverAssertion fromString(String event) {
		return new ObserverAssertion(new MessageReader(event).next());
	}

	public String version() {
		// The contains check makes an absent version come back as null.
		return !message.contains("version") ? null : message.get("version").asString();
	}

	/**
	 * Each call builds a new copy of the stored array, and its mutators also change the message. A
	 * list fetched earlier does not see changes made through a later one, or through
	 * installedActivities(List). Example: on [a, b], remove(0) gets "a", removes it from the copy,
	 * then removes "a" from the message field.
	 */
	public List<String> installedActivities() {
		String[] array = message.get("installedActivities").as(String[].class);
		// A missing field gives an empty list instead of null.
		return new ArrayList<String>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
			@Override public boolean add(String value) {
				super.add(value);
				message.append("installedActivities", value);
				return true;
			}

			@Override public void add(int index, String element) {
				throw new UnsupportedOperationException();
			}

			@Override public boolean remove(Object value) {
				// Non-String arguments are ignored and return false; any String returns true even
				// when it was not in the list.
				if (!(value instanceof String)) return false;
				super.remove(value);
				message.remove("installedActivities", value);
				return true;
			}

			@Override public String remove(int index) {
				String element = get(index);
				remove(element);
				return element;
			}

			@Override public boolean removeIf(Predicate<? super String> filter) {
				// Matches are gathered first and removed afterwards, so nothing is removed while
				// indexes are still being walked. Example: [a, b, a] with a filter for "a" gathers
				// [a, a], and each removal drops one occurrence; the result is always true.
				return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
			}

			@Override public boolean removeAll(Collection<?> c) {
				c.forEach(this::remove);
				return true;
			}

			@Override
			public boolean addAll(Collection<? extends String> c) {
				c.forEach(this::add);
				return true;
			}

			@Override public boolean addAll(int index, Collection<? extends String> c) {
				throw new UnsupportedOperationException();
			}

			@Override public void clear() {
				// Clearing drops the whole message field rather than storing an empty array.
				super.clear();
				message.remove("installedActivities");
			}
		};
	}

	/**
	 * Same mirroring as installedActivities, but bound to the "enabledActivities" field.
	 */
	public List<String> enabledActivities() {
		String[] array = message.get("enabledActivities").as(String[].class);
		return new ArrayList<String>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
			@Override public boolean add(String value) {
				super.add(value);
				message.append("enabledActivities", value);
				return true;
			}

			@Override public void add(int index, String element) {
				throw new UnsupportedOperationException();
			}

			@Override public boolean remove(Object value) {
				if (!(value instanceof String)) return false;
				super.remove(value);
				message.remove("enabledActivities", value);
				return true;
			}

			@Override public String remove(int index) {
				String element = get(index);
				remove(element);
				return element;
			}

			@Override public boolean removeIf(Predicate<? super String> filter) {
				return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
			}

			@Override public boolean removeAll(Collection<?> c) {
				c.forEach(this::remove);
				return true;
			}

			@Override
			public boolean addAll(Collection<? extends String> c) {
				c.forEach(this::add);
				return true;
			}

			@Override public boolean addAll(int index, Collection<? extends String> c) {
				throw new UnsupportedOperationException();
			}

			@Override public void clear() {
				super.clear();
				message.remove("enabledActivities");
			}
		};
	}

	public ObserverAssertion version(String version) {
		// Passing null removes the key, so version() then returns null.
		if (version == null) message.remove("version");
		else message.set("version", version);
		return this;
	}

	public ObserverAssertion installedActivities(List<String> installedActivities) {
		// Replaces the stored list in one step; lists returned earlier by installedActivities()
		// keep their old contents.
		message.set("installedActivities", installedActivities);
		return this;
	}

	public ObserverAssertion enabledActivities(List<String> enabledActivities) {
		message.set("enabledActivities", enabledActivities);
		return this;
	}

}
