/*
 * Wraps a Message as an incident rule assertion. It holds string attributes such as target, model,
 * the conditions and tracking, plus a Level stored by name and a list-valued "triggers".
 * Construction follows the same funnel as the other assertions, ending in a private constructor
 * that requires and writes a non-null id before handing the message to MessageEvent. Getters
 * return null for absent attributes, enabled() defaults to true, and setters remove the attribute
 * on null and return this for chaining. triggers() hands out a fresh list per call whose add,
 * remove and clear calls are mirrored into the message.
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

public class IncidentRuleAssertion extends MessageEvent implements Serializable {
	/**
	 * Stored in the message by constant name, so renaming a constant makes level() throw on
	 * messages that hold the old name.
	 */
	public enum Level { Low, Medium, High }

	public IncidentRuleAssertion(String ss, String id) {
		this(new MessageEvent("IncidentRuleAssertion", ss).toMessage(), id);
	}

	public IncidentRuleAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	public IncidentRuleAssertion(Message message) {
		// Reads the id from the given message; if asString yields null, the private constructor
		// throws NullPointerException.
		this(message, message.get("id").asString());
	}

	private IncidentRuleAssertion(Message message, String id) {
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	public String id() {
		return message.get("id").asString();
	}

	public IncidentRuleAssertion ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	public IncidentRuleAssertion ss(String ss) {
		super.ss(ss);
		return this;
	}

	public boolean enabled() {
		// Absent "enabled" means true; only an explicit false disables.
		return message.get("enabled").asOptional(boolean.class).orElse(true);
	}

	public IncidentRuleAssertion enabled(boolean enabled) {
		this.message.set("enabled", enabled);
		return this;
	}

	public static IncidentRuleAssertion fromString(String event) {
		// Only the first message parsed from the text is wrapped.
		return new IncidentRuleAssertion(new MessageReader(event).next());
	}		

	public String target() {
		return !message.contains("target") ? null : message.get("target").asString();
	}

	public String model() {
		return !message.contains("model") ? null : message.get("model").asString();
	}

	public String precondition() {
		return !message.contains("precondition") ? null : message.get("precondition").asString();
	}

	public String condition() {
		return !message.contains("condition") ? null : message.get("condition").asString();
	}

	public String dismissCondition() {
		return !message.contains("dismissCondition") ? null : message.get("dismissCondition").asString();
	}

	public String tracking() {
		return !message.contains("tracking") ? null : message.get("tracking").asString();
	}

	public IncidentRuleAssertion.Level level() {
		// valueOf needs the exact, case-sensitive constant name: "High" gives Level.High, while
		// "high" throws IllegalArgumentException.
		return !message.contains("level") ? null : IncidentRuleAssertion.Level.valueOf(message.get("level").asString());
	}

	public String description() {
		return !message.contains("description") ? null : message.get("description").asString();
	}

	public List<String> triggers() {
		// Builds a fresh list per call, empty when the array read yields null; it mirrors its own
		// edits but not changes made afterwards by other means.
		String[] array = message.get("triggers").as(String[].class);
		// List view whose changes are mirrored into the "triggers" attribute
		return new ArrayList<String>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
			@Override
			public boolean add(String value) {
				super.add(value);
				// append keeps the existing triggers and adds this one to the attribute.
				IncidentRuleAssertion.this.message.append("triggers", value);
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
				IncidentRuleAssertion.this.message.remove("triggers", value);
				return true;
			}

			@Override
			public String remove(int index) {
				// Goes through remove(Object) so the message is updated too; that call removes the
				// first equal value, which for duplicates may sit before index.
				String element = get(index);
				remove(element);
				return element;
			}

			@Override
			public boolean removeIf(Predicate<? super String> filter) {
				// Example: on ["a","b","a"] with a filter matching "a", indexes 0 and 2 match,
				// giving ["a","a"]; removeAll then calls remove("a") twice, leaving ["b"].
				return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
			}

			@Override
			public boolean removeAll(Collection<?> c) {
				// Returns true for any input, even when nothing was removed.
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
				// Drops the attribute entirely, not just its values.
				IncidentRuleAssertion.this.message.remove("triggers");
			}
		};
	}

	public IncidentRuleAssertion target(String target) {
		if (target == null) this.message.remove("target");
		else this.message.set("target", target);
		return this;
	}

	public IncidentRuleAssertion model(String model) {
		if (model == null) this.message.remove("model");
		else this.message.set("model", model);
		return this;
	}

	public IncidentRuleAssertion precondition(String precondition) {
		if (precondition == null) this.message.remove("precondition");
		else this.message.set("precondition", precondition);
		return this;
	}

	public IncidentRuleAssertion condition(String condition) {
		if (condition == null) this.message.remove("condition");
		else this.message.set("condition", condition);
		return this;
	}

	public IncidentRuleAssertion dismissCondition(String dismissCondition) {
		if (dismissCondition == null) this.message.remove("dismissCondition");
		else this.message.set("dismissCondition", dismissCondition);
		return this;
	}

	public IncidentRuleAssertion tracking(String tracking) {
		if (tracking == null) this.message.remove("tracking");
		else this.message.set("tracking", tracking);
		return this;
	}

	public IncidentRuleAssertion level(IncidentRuleAssertion.Level level) {
		if (level == null) this.message.remove("level");
		else this.message.set("level", level.name());
		return this;
	}

	public IncidentRuleAssertion description(String description) {
		if (description == null) this.message.remove("description");
		else this.message.set("description", description);
		return this;
	}

	public IncidentRuleAssertion triggers(List<String> triggers) {
		// Replaces the attribute in a single set; lists already returned by triggers() keep their
		// old contents.
		this.message.set("triggers", triggers);
		return this;
	}

	public Message toMessage() {
		return super.toMessage();
	}


}
