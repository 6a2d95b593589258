/*
 * Builds assertion message events. create stamps each message with its source, the BigBangBox
 * timestamp and the id. fill then copies a map of attributes read from YAML into the message.
 */
package io.mitenix.cosmos.bigbang.box.generators;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.cosmos.bigbang.box.BigBangBox;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

public class AssertionFactory {
	private final String unit;
	private final String assertionClass;

	public static AssertionFactory of(String unit, String assertionClass) {
		return new AssertionFactory(unit, assertionClass);
	}

	protected AssertionFactory(String unit, String assertionClass) {
		this.unit = unit;
		this.assertionClass = Objects.requireNonNull(assertionClass);
	}

	public MessageEvent create(String id, Map<String, Object> attributes) {
		final Message message = new Message(Formatters.capitalize(assertionClass));
		message.set("ss", ss())
				.set("ts", BigBangBox.BIG_BANG_TS)
				.set("id", id);
		fill(attributes, message);
		return new MessageEvent(message);
	}

	/**
	 * The class key and null values are skipped. A nested map becomes a component message whose
	 * type is its own class entry, and it is filled the same way in turn. Date values are stored
	 * as Instants.
	 */
	protected void fill(Map<String, Object> record, Message message) {
		record.forEach((k, v) -> {
			if (k.equals("class") || v == null) return;
			if (v instanceof Map) {
				final Map<String, Object> m = (Map<String, Object>) v;
				final Message component = new Message(m.get("class").toString());
				fill(m, component);
				message.add(component);
			} else message.set(k, v instanceof Date d ? d.toInstant() : v);
		});
	}

	/**
	 * For unit "sales" this gives "sales?author=big-bang". UniverseAssertionGenerator cuts off
	 * everything from "?" when it picks the event source.
	 */
	protected String ss() {
		return unit == null ? "big-bang" : unit + "?author=big-bang";
	}
}
