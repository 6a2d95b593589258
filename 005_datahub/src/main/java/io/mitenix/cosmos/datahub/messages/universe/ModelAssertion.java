/*
 * Wraps a "ModelAssertion" event message and gives typed access to its id, enabled flag, target
 * and a single Profile component, reading and writing the underlying Message directly. A Profile
 * holds Variable components. Its cached variableList() is an ArrayList subclass whose mutators
 * also edit the Profile message, so a change made through the list reaches the serialized event.
 * Every constructor path ends in the private constructor, which writes a non-null id into the
 * message before MessageEvent wraps it. Setters return the same object for chaining, and most of
 * them remove the attribute when given null.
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

public class ModelAssertion extends MessageEvent implements Serializable {
	private List<Profile> profileList = null;

	public ModelAssertion(String ss, String id) {
		// Creates a MessageEvent of type "ModelAssertion" for the given ss and reuses its message,
		// so the id is added to a fresh event message.
		this(new MessageEvent("ModelAssertion", ss).toMessage(), id);
	}

	public ModelAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	public ModelAssertion(Message message) {
		// Reads the id back and stores it again; if that read yields null, requireNonNull in the
		// private constructor throws NullPointerException.
		this(message, message.get("id").asString());
	}

	private ModelAssertion(Message message, String id) {
		// The id is set before super runs, so MessageEvent receives a message that already holds
		// it.
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	public String id() {
		return message.get("id").asString();
	}

	@Override
	public ModelAssertion ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override
	public ModelAssertion ss(String ss) {
		super.ss(ss);
		return this;
	}

	public boolean enabled() {
		// A message with no "enabled" attribute counts as enabled.
		return message.get("enabled").asOptional(boolean.class).orElse(true);
	}

	public ModelAssertion enabled(boolean enabled) {
		this.message.set("enabled", enabled);
		return this;
	}

	public static ModelAssertion fromString(String event) {
		// Only the first message read from the text is wrapped, and it must carry an id.
		return new ModelAssertion(new MessageReader(event).next());
	}

	public String target() {
		// Returns null instead of reading a missing attribute, so callers can tell absent from
		// present.
		return !message.contains("target") ? null : message.get("target").asString();
	}

	public Profile profile() {
		// Only the first Profile component is used, and each call builds a new wrapper around that
		// shared Message, so edits through it change this assertion.
		List<Message> components = message.components("Profile");
		return components.isEmpty() ? null : new Profile(components.get(0));
	}

	public ModelAssertion target(String target) {
		if (target == null) this.message.remove("target");
		else this.message.set("target", target);
		return this;
	}

	public ModelAssertion profile(Profile profile) {
		// All existing Profile components are removed first so profile() then sees only the new
		// one; passing null leaves the assertion with no profile.
		message.components("Profile").forEach(v -> message.remove(v));
		if (profile != null) message.add(profile.toMessage());
		return this;
	}

	public static class Profile implements Serializable {
		/**
		 * Set on the first variableList() call and reused after that, so Variable components added
		 * to the message by other means later are not seen in it.
		 */
		private List<Variable> variableList = null;
		protected Message message;

		public Profile() {
			message = new Message("Profile");
		}

		public Profile(Message message) {
			this.message = message;
		}

		public List<Variable> variableList() {
			if (variableList != null) return variableList;
			// The first call copies the current Variable components into this write-through list;
			// later calls return the same instance.
			return variableList = new ArrayList<Variable>(message.components("Variable").stream().map(c -> new Variable(c)).collect(Collectors.toList())) {
				@Override
				public boolean add(Variable element) {
					// Appends to both the list and the end of the message, keeping their orders
					// aligned.
					super.add(element);
					Profile.this.message.add(element.toMessage());
					return true;
				}

				@Override
				public void add(int index, Variable element) {
					// Positional insert is refused because components can only be appended.
					throw new UnsupportedOperationException();
				}

				@Override
				public boolean remove(Object o) {
					// Returns false for non-Variable arguments; for a Variable it returns true
					// whether or not it was present.
					if (!(o instanceof Variable)) return false;
					// ArrayList matches by equals, which Variable does not override, so only the
					// same instance is removed.
					super.remove(o);
					Profile.this.message.remove(((Variable) o).toMessage());
					return true;
				}

				@Override
				public Variable remove(int index) {
					Variable element = get(index);
					remove(element);
					return element;
				}

				@Override
				public boolean removeIf(Predicate<? super Variable> filter) {
					// Matches are collected before removing anything, so index-based get(i) is not
					// thrown off by the list shrinking.
					return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i)))
							.mapToObj(this::get).collect(Collectors.toList()));
				}

				@Override
				public boolean removeAll(Collection<?> c) {
					// Each element goes through remove(Object) and so also leaves the message; the
					// result is true even if nothing matched.
					c.forEach(this::remove);
					return true;
				}

				@Override
				public boolean addAll(Collection<? extends Variable> c) {
					c.forEach(this::add);
					return true;
				}

				@Override
				public boolean addAll(int index, Collection<? extends Variable> c) {
					throw new UnsupportedOperationException();
				}

				@Override
				public Variable set(int index, Variable element) {
					// Components can only be appended, so the Variable components are written again in
					// list order.
					Variable old = super.set(index, element);
					// For example, setting index 1 of [a, b, c] to d removes all three components
					// and appends a, d, c.
					Profile.this.message.components("Variable").forEach(Profile.this.message::remove);
					forEach(v -> Profile.this.message.add(v.toMessage()));
					return old;
				}

				@Override
				public void clear() {
					super.clear();
					Profile.this.message.components("Variable").forEach(Profile.this.message::remove);
				}

			};
		}

		public Profile variableList(List<Variable> variable) {
			// Copying first avoids removing from the list while iterating it, which would throw
			// ConcurrentModificationException; calling variableList() also sets the field before
			// it is used directly.
			new ArrayList<>(variableList()).forEach(v -> variableList.remove(v));
			// New variables are appended only after all old ones are gone, so the message holds
			// exactly these, in order.
			variableList.addAll(variable);
			return this;
		}

		public static class Variable implements Serializable {
			protected Message message;

			public Variable() {
				message = new Message("Variable");
			}

			public Variable(Message message) {
				this.message = message;
			}

			public String name() {
				// A missing attribute reads as null here and in the other string getters.
				return !message.contains("name") ? null : message.get("name").asString();
			}

			public String className() {
				return !message.contains("className") ? null : message.get("className").asString();
			}

			public String label() {
				return !message.contains("label") ? null : message.get("label").asString();
			}

			public String type() {
				return !message.contains("type") ? null : message.get("type").asString();
			}

			public String operator() {
				return !message.contains("operator") ? null : message.get("operator").asString();
			}

			public String unit() {
				return !message.contains("unit") ? null : message.get("unit").asString();
			}

			public String symbol() {
				return !message.contains("symbol") ? null : message.get("symbol").asString();
			}

			public Integer priority() {
				return message.get("priority").asInteger();
			}

			public List<String> values() {
				// A new list is built on every call, empty when the array is null, so separate
				// calls return independent lists that each write to the message.
				String[] array = message.get("values").as(String[].class);
				return new ArrayList<String>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
					@Override
					public boolean add(String value) {
						super.add(value);
						// The value is also appended to the message's "values" attribute.
						Variable.this.message.append("values", value);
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
						Variable.this.message.remove("values", value);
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
						// Drops the whole "values" attribute rather than each value.
						Variable.this.message.remove("values");
					}
				};
			}

			public String min() {
				return !message.contains("min") ? null : message.get("min").asString();
			}

			public String max() {
				return !message.contains("max") ? null : message.get("max").asString();
			}

			public String description() {
				return !message.contains("description") ? null : message.get("description").asString();
			}

			public String format() {
				return !message.contains("format") ? null : message.get("format").asString();
			}

			public Variable name(String name) {
				// Null removes the attribute, the same rule the other string setters follow.
				if (name == null) this.message.remove("name");
				else this.message.set("name", name);
				return this;
			}

			public Variable className(String className) {
				if (className == null) this.message.remove("className");
				else this.message.set("className", className);
				return this;
			}

			public Variable label(String label) {
				if (label == null) this.message.remove("label");
				else this.message.set("label", label);
				return this;
			}

			public Variable type(String type) {
				if (type == null) this.message.remove("type");
				else this.message.set("type", type);
				return this;
			}

			public Variable operator(String operator) {
				if (operator == null) this.message.remove("operator");
				else this.message.set("operator", operator);
				return this;
			}

			public Variable unit(String unit) {
				if (unit == null) this.message.remove("unit");
				else this.message.set("unit", unit);
				return this;
			}

			public Variable symbol(String symbol) {
				if (symbol == null) this.message.remove("symbol");
				else this.message.set("symbol", symbol);
				return this;
			}

			public Variable priority(Integer priority) {
				this.message.set("priority", priority);
				return this;
			}

			public Variable values(List<String> values) {
				// Replaces the whole attribute; lists returned earlier by values() keep their old
				// contents.
				this.message.set("values", values);
				return this;
			}

			public Variable min(String min) {
				if (min == null) this.message.remove("min");
				else this.message.set("min", min);
				return this;
			}

			public Variable max(String max) {
				if (max == null) this.message.remove("max");
				else this.message.set("max", max);
				return this;
			}

			public Variable description(String description) {
				if (description == null) this.message.remove("description");
				else this.message.set("description", description);
				return this;
			}

			public Variable format(String format) {
				if (format == null) this.message.remove("format");
				else this.message.set("format", format);
				return this;
			}

			public Message toMessage() {
				// Returns the wrapped Message itself, which is what Profile adds and removes as a
				// component.
				return message;
			}
		}

		public Message toMessage() {
			return message;
		}
	}

	@Override
	public Message toMessage() {
		return super.toMessage();
	}
}
