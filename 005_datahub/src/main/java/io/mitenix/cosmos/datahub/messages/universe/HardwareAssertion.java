/*
 * Wraps a Message as a hardware assertion with "sn", a list-valued "ip" and "publicIp", sitting
 * between ObservableAssertion and ComputerAssertion. Its constructors share the same funnel: the
 * private one requires a non-null id, writes it onto the message and passes the message up. ip()
 * returns a list whose add, remove and clear calls are mirrored into the "ip" attribute, while
 * ip(List) replaces the attribute outright.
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

public class HardwareAssertion extends ObservableAssertion implements Serializable {

	public HardwareAssertion(String ss, String id) {
		// Uses the type name "HardwareAssertion". ComputerAssertion enters through the Message
		// constructor instead of this one, so its own type name is kept.
		this(new MessageEvent("HardwareAssertion", ss).toMessage(), id);
	}

	public HardwareAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	public HardwareAssertion(Message message) {
		this(message, message.get("id").asString());
	}

	private HardwareAssertion(Message message, String id) {
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	public String id() {
		return message.get("id").asString();
	}

	public HardwareAssertion ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	public HardwareAssertion ss(String ss) {
		super.ss(ss);
		return this;
	}

	public boolean enabled() {
		return message.get("enabled").asOptional(boolean.class).orElse(true);
	}

	public HardwareAssertion enabled(boolean enabled) {
		this.message.set("enabled", enabled);
		return this;
	}

	public static HardwareAssertion fromString(String event) {
		return new HardwareAssertion(new MessageReader(event).next());
	}		

	public String sn() {
		return !message.contains("sn") ? null : message.get("sn").asString();
	}

	public List<String> ip() {
		// Each call builds a fresh list from the stored array, empty when the array read yields
		// null. The list does not see edits made after it was built, whether through another list
		// or through ip(List).
		String[] array = message.get("ip").as(String[].class);
		// List view whose changes are mirrored into the "ip" attribute
		return new ArrayList<String>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
			@Override
			public boolean add(String value) {
				super.add(value);
				// Appends to the attribute instead of rewriting it, so the message and the list
				// grow together.
				HardwareAssertion.this.message.append("ip", value);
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
				HardwareAssertion.this.message.remove("ip", value);
				return true;
			}

			@Override
			public String remove(int index) {
				// Routed through remove(Object), which drops the first equal value and updates the
				// message as well.
				String element = get(index);
				remove(element);
				return element;
			}

			@Override
			public boolean removeIf(Predicate<? super String> filter) {
				// Matches are gathered before any removal so the index scan runs over an unchanged
				// list.
				return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
			}

			@Override
			public boolean removeAll(Collection<?> c) {
				// Reports true even when nothing matched.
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
				// Clearing removes the whole "ip" attribute rather than each value in turn.
				super.clear();
				HardwareAssertion.this.message.remove("ip");
			}
		};
	}

	public String publicIp() {
		return !message.contains("publicIp") ? null : message.get("publicIp").asString();
	}

	public HardwareAssertion sn(String sn) {
		if (sn == null) this.message.remove("sn");
		else this.message.set("sn", sn);
		return this;
	}

	public HardwareAssertion ip(List<String> ip) {
		this.message.set("ip", ip);
		return this;
	}

	public HardwareAssertion publicIp(String publicIp) {
		if (publicIp == null) this.message.remove("publicIp");
		else this.message.set("publicIp", publicIp);
		return this;
	}

	public Message toMessage() {
		return super.toMessage();
	}


}
