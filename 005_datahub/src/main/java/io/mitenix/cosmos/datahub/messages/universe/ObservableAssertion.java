/*
 * Wraps an "ObservableAssertion" event message and gives typed access to its id, enabled flag,
 * descriptive string attributes, a tags array and a tree of Operation, Procedure and Parameter
 * components. Every constructor path ends in the private constructor, which writes a non-null id
 * into the message before MessageEvent wraps it. tags() and the cached operationList(),
 * procedureList() and parameterList() return lists whose add and remove methods also edit the
 * owning Message, so a change made through a list reaches the serialized event. The list setters
 * remove every current element and then append the new ones. The string setters remove the
 * attribute when given null.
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

public class ObservableAssertion extends MessageEvent implements Serializable {
	/**
	 * Filled once by operationList() and returned from then on; Operation components added to the
	 * message some other way after that call do not appear in it.
	 */
	private List<Operation> operationList = null;

	public ObservableAssertion(String ss, String id) {
		// Starts from a new MessageEvent of type "ObservableAssertion" for the given ss, then
		// stores the id on its message.
		this(new MessageEvent("ObservableAssertion", ss).toMessage(), id);
	}

	public ObservableAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	public ObservableAssertion(Message message) {
		// The id is read back and rewritten; if that read yields null, requireNonNull in the
		// private constructor throws NullPointerException with the given text.
		this(message, message.get("id").asString());
	}

	private ObservableAssertion(Message message, String id) {
		// Setting the id before super means MessageEvent receives a message that already carries
		// it.
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	public String id() {
		return message.get("id").asString();
	}

	@Override
	public ObservableAssertion ts(Instant ts) {
		// Returns this instance typed as ObservableAssertion so chained setters keep the subclass
		// type.
		super.ts(ts);
		return this;
	}

	@Override
	public ObservableAssertion ss(String ss) {
		super.ss(ss);
		return this;
	}

	public boolean enabled() {
		// A message without an "enabled" attribute counts as enabled.
		return message.get("enabled").asOptional(boolean.class).orElse(true);
	}

	public ObservableAssertion enabled(boolean enabled) {
		this.message.set("enabled", enabled);
		return this;
	}

	public static ObservableAssertion fromString(String event) {
		// Only the first message read from the text is used, and it must carry an id.
		return new ObservableAssertion(new MessageReader(event).next());
	}

	public String label() {
		// Missing attributes return null instead of being read, here and in the other string
		// getters.
		return !message.contains("label") ? null : message.get("label").asString();
	}

	public String place() {
		return !message.contains("place") ? null : message.get("place").asString();
	}

	public String team() {
		return !message.contains("team") ? null : message.get("team").asString();
	}

	public String model() {
		return !message.contains("model") ? null : message.get("model").asString();
	}

	public String container() {
		return !message.contains("container") ? null : message.get("container").asString();
	}

	public String observer() {
		return !message.contains("observer") ? null : message.get("observer").asString();
	}

	public String responsible() {
		return !message.contains("responsible") ? null : message.get("responsible").asString();
	}

	public List<String> tags() {
		// Each call builds a new list from the "tags" array, empty when the array is null, so two
		// calls return independent lists that both write to the message.
		String[] array = message.get("tags").as(String[].class);
		return new ArrayList<String>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
			@Override
			public boolean add(String value) {
				super.add(value);
				// The value is also appended to the "tags" attribute so the message matches the
				// list.
				ObservableAssertion.this.message.append("tags", value);
				return true;
			}

			@Override
			public void add(int index, String element) {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean remove(Object value) {
				// Returns false for non-String arguments; for a String it drops the first equal
				// tag and reports true whether or not it was present.
				if (!(value instanceof String)) return false;
				super.remove(value);
				ObservableAssertion.this.message.remove("tags", value);
				return true;
			}

			@Override
			public String remove(int index) {
				// Delegates to remove(Object), so with duplicates the first equal value goes: for
				// tags [a, b, a], remove(2) returns a but leaves [b, a].
				String element = get(index);
				remove(element);
				return element;
			}

			@Override
			public boolean removeIf(Predicate<? super String> filter) {
				// Matches are gathered before removing, because removing during an index scan
				// would shift later elements.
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
				// Drops the whole "tags" attribute in one step.
				ObservableAssertion.this.message.remove("tags");
			}
		};
	}

	public List<Operation> operationList() {
		if (operationList != null) return operationList;
		// The first call copies the current Operation components into this write-through list;
		// later calls return the same instance.
		return operationList = new ArrayList<Operation>(message.components("Operation").stream().map(c -> new Operation(c)).collect(Collectors.toList())) {
			@Override
			public boolean add(Operation element) {
				super.add(element);
				ObservableAssertion.this.message.add(element.toMessage());
				return true;
			}

			@Override
			public void add(int index, Operation element) {
				// Positional insert is refused since components are only appended to the message.
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean remove(Object o) {
				if (!(o instanceof Operation)) return false;
				super.remove(o);
				// ArrayList matches by equals, which Operation does not override, so the same
				// instance must be passed to remove its component.
				ObservableAssertion.this.message.remove(((Operation) o).toMessage());
				return true;
			}

			@Override
			public Operation remove(int index) {
				Operation element = get(index);
				remove(element);
				return element;
			}

			@Override
			public boolean removeIf(Predicate<? super Operation> filter) {
				return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i)))
						.mapToObj(this::get).collect(Collectors.toList()));
			}

			@Override
			public boolean removeAll(Collection<?> c) {
				c.forEach(this::remove);
				return true;
			}

			@Override
			public boolean addAll(Collection<? extends Operation> c) {
				// Adds each element through add, so each also becomes a component, in iteration
				// order.
				c.forEach(this::add);
				return true;
			}

			@Override
			public boolean addAll(int index, Collection<? extends Operation> c) {
				throw new UnsupportedOperationException();
			}


		};
	}

	public ObservableAssertion label(String label) {
		if (label == null) this.message.remove("label");
		else this.message.set("label", label);
		return this;
	}

	public ObservableAssertion place(String place) {
		if (place == null) this.message.remove("place");
		else this.message.set("place", place);
		return this;
	}

	public ObservableAssertion team(String team) {
		if (team == null) this.message.remove("team");
		else this.message.set("team", team);
		return this;
	}

	public ObservableAssertion model(String model) {
		if (model == null) this.message.remove("model");
		else this.message.set("model", model);
		return this;
	}

	public ObservableAssertion container(String container) {
		if (container == null) this.message.remove("container");
		else this.message.set("container", container);
		return this;
	}

	public ObservableAssertion observer(String observer) {
		if (observer == null) this.message.remove("observer");
		else this.message.set("observer", observer);
		return this;
	}

	public ObservableAssertion responsible(String responsible) {
		if (responsible == null) this.message.remove("responsible");
		else this.message.set("responsible", responsible);
		return this;
	}

	public ObservableAssertion tags(List<String> tags) {
		// Replaces the attribute; lists returned earlier by tags() keep their old contents.
		this.message.set("tags", tags);
		return this;
	}

	public ObservableAssertion operationList(List<Operation> operation) {
		// Copying first avoids removing from the list while iterating it, which would throw
		// ConcurrentModificationException; the operationList() call also sets the field before it
		// is used directly.
		new ArrayList<>(operationList()).forEach(v -> operationList.remove(v));
		// New operations are appended only after all old ones are removed, so the message holds
		// just them, in the given order.
		operationList.addAll(operation);
		return this;
	}

	public static class Operation implements Serializable {
		/**
		 * Cached like operationList, so it reflects the Procedure components present at the first
		 * procedureList() call.
		 */
		private List<Procedure> procedureList = null;
		protected Message message;

		public Operation() {
			message = new Message("Operation");
		}

		public Operation(Message message) {
			this.message = message;
		}

		public String activity() {
			return !message.contains("activity") ? null : message.get("activity").asString();
		}

		public String name() {
			return !message.contains("name") ? null : message.get("name").asString();
		}

		public List<Procedure> procedureList() {
			if (procedureList != null) return procedureList;
			// Same write-through list as operationList(), over the Procedure components of this
			// Operation's own message.
			return procedureList = new ArrayList<Procedure>(message.components("Procedure").stream().map(c -> new Procedure(c)).collect(Collectors.toList())) {
				@Override
				public boolean add(Procedure element) {
					super.add(element);
					Operation.this.message.add(element.toMessage());
					return true;
				}

				@Override
				public void add(int index, Procedure element) {
					throw new UnsupportedOperationException();
				}

				@Override
				public boolean remove(Object o) {
					if (!(o instanceof Procedure)) return false;
					super.remove(o);
					// Removes the component from this Operation's message, not from the
					// assertion's.
					Operation.this.message.remove(((Procedure) o).toMessage());
					return true;
				}

				@Override
				public Procedure remove(int index) {
					Procedure element = get(index);
					remove(element);
					return element;
				}

				@Override
				public boolean removeIf(Predicate<? super Procedure> filter) {
					return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i)))
							.mapToObj(this::get).collect(Collectors.toList()));
				}

				@Override
				public boolean removeAll(Collection<?> c) {
					c.forEach(this::remove);
					return true;
				}

				@Override
				public boolean addAll(Collection<? extends Procedure> c) {
					c.forEach(this::add);
					return true;
				}

				@Override
				public boolean addAll(int index, Collection<? extends Procedure> c) {
					throw new UnsupportedOperationException();
				}


			};
		}

		public Operation activity(String activity) {
			if (activity == null) this.message.remove("activity");
			else this.message.set("activity", activity);
			return this;
		}

		public Operation name(String name) {
			if (name == null) this.message.remove("name");
			else this.message.set("name", name);
			return this;
		}

		public Operation procedureList(List<Procedure> procedure) {
			// Same replace order as operationList(List): copy, remove each old procedure, then
			// append the new ones.
			new ArrayList<>(procedureList()).forEach(v -> procedureList.remove(v));
			procedureList.addAll(procedure);
			return this;
		}

		public static class Procedure implements Serializable {
			private List<Parameter> parameterList = null;
			protected Message message;

			public Procedure() {
				message = new Message("Procedure");
			}

			public Procedure(Message message) {
				this.message = message;
			}

			public String name() {
				return !message.contains("name") ? null : message.get("name").asString();
			}

			public String returnType() {
				return !message.contains("returnType") ? null : message.get("returnType").asString();
			}

			public String description() {
				return !message.contains("description") ? null : message.get("description").asString();
			}

			public List<Parameter> parameterList() {
				if (parameterList != null) return parameterList;
				// Snapshots this Procedure's Parameter components into a list whose add and remove
				// calls also edit this Procedure's message.
				return parameterList = new ArrayList<Parameter>(message.components("Parameter").stream().map(c -> new Parameter(c)).collect(Collectors.toList())) {
					@Override
					public boolean add(Parameter element) {
						super.add(element);
						Procedure.this.message.add(element.toMessage());
						return true;
					}

					@Override
					public void add(int index, Parameter element) {
						throw new UnsupportedOperationException();
					}

					@Override
					public boolean remove(Object o) {
						if (!(o instanceof Parameter)) return false;
						super.remove(o);
						Procedure.this.message.remove(((Parameter) o).toMessage());
						return true;
					}

					@Override
					public Parameter remove(int index) {
						Parameter element = get(index);
						// Delegates to remove(Object), so the Parameter component leaves the
						// message too.
						remove(element);
						return element;
					}

					@Override
					public boolean removeIf(Predicate<? super Parameter> filter) {
						return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i)))
								.mapToObj(this::get).collect(Collectors.toList()));
					}

					@Override
					public boolean removeAll(Collection<?> c) {
						c.forEach(this::remove);
						return true;
					}

					@Override
					public boolean addAll(Collection<? extends Parameter> c) {
						c.forEach(this::add);
						return true;
					}

					@Override
					public boolean addAll(int index, Collection<? extends Parameter> c) {
						throw new UnsupportedOperationException();
					}


				};
			}

			public Procedure name(String name) {
				if (name == null) this.message.remove("name");
				else this.message.set("name", name);
				return this;
			}

			public Procedure returnType(String returnType) {
				if (returnType == null) this.message.remove("returnType");
				else this.message.set("returnType", returnType);
				return this;
			}

			public Procedure description(String description) {
				if (description == null) this.message.remove("description");
				else this.message.set("description", description);
				return this;
			}

			public Procedure parameterList(List<Parameter> parameter) {
				new ArrayList<>(parameterList()).forEach(v -> parameterList.remove(v));
				// All old parameters leave list and message before the new ones are appended in
				// order.
				parameterList.addAll(parameter);
				return this;
			}

			public static class Parameter implements Serializable {
				protected Message message;

				public Parameter() {
					message = new Message("Parameter");
				}

				public Parameter(Message message) {
					// Keeps a reference to the given Message, so setters edit that message in
					// place.
					this.message = message;
				}

				public String type() {
					return !message.contains("type") ? null : message.get("type").asString();
				}

				public String name() {
					return !message.contains("name") ? null : message.get("name").asString();
				}

				public Parameter type(String type) {
					if (type == null) this.message.remove("type");
					else this.message.set("type", type);
					return this;
				}

				public Parameter name(String name) {
					if (name == null) this.message.remove("name");
					else this.message.set("name", name);
					return this;
				}

				public Message toMessage() {
					// Returns the wrapped Message itself, the one a Procedure's parameter list
					// adds or removes.
					return message;
				}
			}

			public Message toMessage() {
				return message;
			}
		}

		public Message toMessage() {
			return message;
		}
	}

	@Override
	public Message toMessage() {
		// Returns the event message that the setters and write-through lists above have edited.
		return super.toMessage();
	}
}
