/*
 * Holds an order type assertion as a message: a label, effort, target, assertion and calculations
 * values, input and annex lists, and an optional Assistant child. The Assistant child holds an
 * ordered set of Step children. Constructors funnel to one private constructor that rejects a null
 * id and stores it in the message. List accessors return copies whose mutators also write to the
 * message. The Assistant's step list works the same way on child messages, and each Step reads and
 * writes fields of its own message. Setters return this so calls can be chained; most setters
 * treat null as removing the field.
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

public class OrderTypeAssertion extends MessageEvent implements Serializable {

	private List<Assistant> assistantList = null;

	public OrderTypeAssertion(String ss, String id) {
		this(new MessageEvent("OrderTypeAssertion", ss).toMessage(), id);
	}

	public OrderTypeAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	public OrderTypeAssertion(Message message) {
		this(message, message.get("id").asString());
	}

	private OrderTypeAssertion(Message message, String id) {
		// Rejects a null id before the message is changed, then stores it under "id".
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	public String id() {
		return message.get("id").asString();
	}

	@Override
	public OrderTypeAssertion ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override
	public OrderTypeAssertion ss(String ss) {
		super.ss(ss);
		return this;
	}

	public boolean enabled() {
		// A missing "enabled" entry reads as true.
		return (boolean) message.get("enabled").asOptional(boolean.class).orElse(true);
	}

	public OrderTypeAssertion enabled(boolean enabled) {
		message.set("enabled", enabled);
		return this;
	}

	public static OrderTypeAssertion fromString(String event) {
		return new OrderTypeAssertion(new MessageReader(event).next());
	}

	public String label() {
		return !message.contains("label") ? null : message.get("label").asString();
	}

	public Integer effort() {
		// Unlike the other getters there is no contains check, so an absent effort returns
		// whatever asInteger yields for a missing entry.
		return message.get("effort").asInteger();
	}

	public String target() {
		return !message.contains("target") ? null : message.get("target").asString();
	}

	public String assertion() {
		return !message.contains("assertion") ? null : message.get("assertion").asString();
	}

	public String calculations() {
		return !message.contains("calculations") ? null : message.get("calculations").asString();
	}

	/**
	 * Returns a new copy of the "input" array on each call; add and remove update both the copy
	 * and the message, and a missing field starts as an empty list.
	 */
	public List<String> input() {
		String[] array = message.get("input").as(String[].class);
		return new ArrayList<String>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
			@Override public boolean add(String value) {
				super.add(value);
				message.append("input", value);
				return true;
			}

			@Override public void add(int index, String element) {
				throw new UnsupportedOperationException();
			}

			@Override public boolean remove(Object value) {
				// Non-String values are rejected with false; for Strings the result is true
				// whether or not anything was removed.
				if (!(value instanceof String)) return false;
				super.remove(value);
				message.remove("input", value);
				return true;
			}

			@Override public String remove(int index) {
				String element = get(index);
				remove(element);
				return element;
			}

			@Override public boolean removeIf(Predicate<? super String> filter) {
				// Collects matching elements before removing any, so indexes do not shift
				// mid-scan. Example: [x, y, x] filtered on "x" removes both occurrences and
				// returns true.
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

			// Clear removes the "input" key entirely.
			@Override public void clear() {
				super.clear();
				message.remove("input");
			}
		};
	}

	/**
	 * Same mirrored-list behaviour as input(), bound to the "annexes" field.
	 */
	public List<String> annexes() {
		String[] array = message.get("annexes").as(String[].class);
		return new ArrayList<String>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
			@Override public boolean add(String value) {
				super.add(value);
				message.append("annexes", value);
				return true;
			}

			@Override public void add(int index, String element) {
				throw new UnsupportedOperationException();
			}

			@Override public boolean remove(Object value) {
				if (!(value instanceof String)) return false;
				super.remove(value);
				message.remove("annexes", value);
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
				message.remove("annexes");
			}
		};
	}

	public Assistant assistant() {
		// Only the first Assistant child is used, and null means there is none. Each call makes a
		// new wrapper, so the cached step list in Assistant does not carry over between calls.
		List<Message> components = message.components("Assistant");
		return components.isEmpty() ? null : new Assistant(components.get(0));
	}

	public OrderTypeAssertion label(String label) {
		if (label == null) message.remove("label");
		else message.set("label", label);
		return this;
	}

	public OrderTypeAssertion effort(Integer effort) {
		// Stored as given, with no null-to-remove mapping like the other setters.
		message.set("effort", effort);
		return this;
	}

	public OrderTypeAssertion target(String target) {
		if (target == null) message.remove("target");
		else message.set("target", target);
		return this;
	}

	public OrderTypeAssertion assertion(String assertion) {
		if (assertion == null) message.remove("assertion");
		else message.set("assertion", assertion);
		return this;
	}

	public OrderTypeAssertion calculations(String calculations) {
		if (calculations == null) message.remove("calculations");
		else message.set("calculations", calculations);
		return this;
	}

	public OrderTypeAssertion input(List<String> input) {
		message.set("input", input);
		return this;
	}

	public OrderTypeAssertion annexes(List<String> annexes) {
		message.set("annexes", annexes);
		return this;
	}

	public OrderTypeAssertion assistant(Assistant assistant) {
		// Every existing Assistant child is removed first, so this setter never leaves two behind;
		// passing null only clears.
		message.components("Assistant").forEach(v -> message.remove(v));
		if (assistant != null) message.add(assistant.toMessage());
		return this;
	}

	/**
	 * Wraps an "Assistant" message and exposes its Step children as a list, cached in stepList
	 * after the first call.
	 */
	public static class Assistant implements Serializable {

		private List<Step> stepList = null;
		protected Message message;

		public Assistant() {
			this.message = new Message("Assistant");
		}

		public Assistant(Message message) {
			this.message = message;
		}

		public List<Step> stepList() {
			// Returning the cached list means edits made through it are still there on the next
			// call on the same wrapper.
			if (stepList != null) return stepList;
			// Each Step wraps its child message directly, so removing a Step later removes that
			// same message object.
			return stepList = new ArrayList<Step>(message.components("Step").stream().map(c -> new Step(c)).collect(Collectors.toList())) {
				@Override public boolean add(Step element) {
					super.add(element);
					message.add(element.toMessage());
					return true;
				}

				@Override public void add(int index, Step element) {
					throw new UnsupportedOperationException();
				}

				@Override public boolean remove(Object o) {
					// Step does not override equals, so super.remove matches only the same Step
					// instance, such as one taken from this list.
					if (!(o instanceof Step)) return false;
					super.remove(o);
					message.remove(((Step) o).toMessage());
					return true;
				}

				@Override public Step remove(int index) {
					Step element = get(index);
					remove(element);
					return element;
				}

				@Override public boolean removeIf(Predicate<? super Step> filter) {
					return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
				}

				@Override public boolean removeAll(Collection<?> c) {
					c.forEach(this::remove);
					return true;
				}

				@Override
				public boolean addAll(Collection<? extends Step> c) {
					c.forEach(this::add);
					return true;
				}

				@Override public boolean addAll(int index, Collection<? extends Step> c) {
					throw new UnsupportedOperationException();
				}
			};
		}

		public Assistant stepList(List<Step> step) {
			// stepList() sets the cached field before the lambda uses it, and the copy lets the
			// cached list be emptied without changing the list being iterated.
			new ArrayList<>(stepList()).forEach(v -> stepList.remove(v));
			// addAll goes through the overridden add, so each new step's message is added as a
			// child.
			stepList.addAll(step);
			return this;
		}

		/**
		 * Wraps a "Step" message; each getter returns null when its key is absent, and each setter
		 * removes the key on null.
		 */
		public static class Step implements Serializable {

			protected Message message;

			public enum Type {Section, Approval, Coordinates, Hidden, Option, Number, Date, Text, Image, Note, Package, Signature}

			public Step() {
				this.message = new Message("Step");
			}

			public Step(Message message) {
				this.message = message;
			}

			public Type type() {
				// valueOf throws IllegalArgumentException if the stored text is not exactly a Type
				// constant name.
				return !message.contains("type") ? null : Type.valueOf(message.get("type").asString());
			}

			public String code() {
				return !message.contains("code") ? null : message.get("code").asString();
			}

			public String title() {
				return !message.contains("title") ? null : message.get("title").asString();
			}

			public String description() {
				return !message.contains("description") ? null : message.get("description").asString();
			}

			public String values() {
				return !message.contains("values") ? null : message.get("values").asString();
			}

			public String maxValue() {
				return !message.contains("maxValue") ? null : message.get("maxValue").asString();
			}

			public String minValue() {
				return !message.contains("minValue") ? null : message.get("minValue").asString();
			}

			public String defaultValue() {
				return !message.contains("defaultValue") ? null : message.get("defaultValue").asString();
			}

			public Boolean optional() {
				// Reads the value without a contains check, unlike the other getters.
				return message.get("optional").asBoolean();
			}

			public Step type(Type type) {
				// Stores the constant's name so type() can convert it back, e.g. Type.Date is
				// stored as "Date" and read back with valueOf("Date").
				if (type == null) message.remove("type");
				else message.set("type", type.name());
				return this;
			}

			public Step code(String code) {
				if (code == null) message.remove("code");
				else message.set("code", code);
				return this;
			}

			public Step title(String title) {
				if (title == null) message.remove("title");
				else message.set("title", title);
				return this;
			}

			public Step description(String description) {
				if (description == null) message.remove("description");
				else message.set("description", description);
				return this;
			}

			public Step values(String values) {
				if (values == null) message.remove("values");
				else message.set("values", values);
				return this;
			}

			public Step maxValue(String maxValue) {
				if (maxValue == null) message.remove("maxValue");
				else message.set("maxValue", maxValue);
				return this;
			}

			public Step minValue(String minValue) {
				if (minValue == null) message.remove("minValue");
				else message.set("minValue", minValue);
				return this;
			}

			public Step defaultValue(String defaultValue) {
				if (defaultValue == null) message.remove("defaultValue");
				else message.set("defaultValue", defaultValue);
				return this;
			}

			public Step optional(Boolean optional) {
				if (optional == null) message.remove("optional");
				else message.set("optional", optional);
				return this;
			}

			public Message toMessage() {
				// Returns the wrapped message itself, the same object the setters change.
				return this.message;
			}

		}

		public Message toMessage() {
			return this.message;
		}

	}

}
