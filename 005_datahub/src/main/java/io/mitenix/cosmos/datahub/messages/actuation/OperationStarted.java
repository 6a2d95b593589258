/*
 * Wraps a message event named OperationStarted in a typed view. It carries a name, procedure,
 * activity, observable, actuation, a list of incident strings and a list of Parameter components.
 * Scalar getters return null when their attribute is absent. Setters write to the underlying
 * Message, return this, and remove the attribute when given null. Incidents come back as a fresh
 * list on every call, while parameters come from a list cached on the first call. Both lists
 * forward their add and remove calls to the Message, so it stays the single source of what is
 * sent.
 */
package io.mitenix.cosmos.datahub.messages.actuation;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

public class OperationStarted extends MessageEvent implements Serializable {
	private List<Parameter> parameterList = null;

	public OperationStarted(String ss) {
		// Builds a fresh event typed OperationStarted that carries the given ss, then wraps that
		// event's Message.
		this(new MessageEvent("OperationStarted", ss).toMessage());
	}

	public OperationStarted(MessageEvent event) {
		this(event.toMessage());
	}

	public OperationStarted(Message message) {
		super(message);
	}

	private OperationStarted(Message message, String id) { 
		// requireNonNull throws NullPointerException with the given text when id is null, before
		// the message is wrapped.
		super(message.set("id", java.util.Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	public OperationStarted ts(java.time.Instant ts) {
		super.ts(ts);
		return this;
	}

	/**
	 * Overridden only so chained calls keep the OperationStarted type.
	 */
	public OperationStarted ss(String ss) {
		super.ss(ss);
		return this;
	}

	public static OperationStarted fromString(String event) {
		// Parses the text and wraps only the first message the reader yields.
		return new OperationStarted(new MessageReader(event).next());
	}

	public String id() {
		return !message.contains("id") ? null : message.get("id").asString();
	}

	public String name() {
		return !message.contains("name") ? null : message.get("name").asString();
	}

	public String procedure() {
		return !message.contains("procedure") ? null : message.get("procedure").asString();
	}

	public String activity() {
		return !message.contains("activity") ? null : message.get("activity").asString();
	}

	public String observable() {
		return !message.contains("observable") ? null : message.get("observable").asString();
	}

	public java.util.List<String> incidents() {
		// Each call copies the current values into a new, uncached list, so changes made through
		// one returned list are not visible in another list already held. A null array yields an
		// empty list.
		String[] result = message.get("incidents").as(String[].class);
		// list view whose changes are written through to the message
		return new java.util.ArrayList<String>(result != null ? java.util.Arrays.asList(result) : java.util.Collections.<String>emptyList()){
			// The value is appended at the end of both the list and the attribute, which is why
			// insertion at an index throws.
			public boolean add(String value) {
				super.add(value);
				message.append("incidents", value);
				return true;
			}
			public void add(int index, String element) {
				throw new UnsupportedOperationException();
			}
			public boolean remove(Object value) {
				if (!(value instanceof String)) return false;
				// The result is true for any String, even one that was not present.
				super.remove(value);
				message.remove("incidents", value);
				return true;
			}
			public String remove(int index) {
				// Removal is by value, so with duplicates the first equal element goes, which may
				// not be the one at index.
				String element = get(index);
				this.remove(element);
				return element;
			}
			public boolean removeIf(Predicate<? super String> filter) {
				return this.removeAll(java.util.stream.IntStream.range(0, this.size()).filter(i -> filter.test(this.get(i))).mapToObj(this::get).collect(java.util.stream.Collectors.toList()));
			}
			public boolean removeAll(Collection<?> c) {
				c.forEach(this::remove);
				return true;
			}
			public boolean addAll(Collection<? extends String> c) {
				c.forEach(this::add);
				return true;
			}
			public boolean addAll(int index, Collection<? extends String> c) {
				throw new UnsupportedOperationException();
			}
			public void clear() {
				super.clear();
				// Drops the whole incidents attribute rather than its values one by one.
				message.remove("incidents");
			}
		};
	}

	public String actuation() {
		return !message.contains("actuation") ? null : message.get("actuation").asString();
	}

	public java.util.List<Parameter> parameterList() {
		// Once built, the same list is returned, so Parameter components added to the message by
		// other means later are not reflected.
		if (parameterList != null) return parameterList;
		// cached list view whose changes are written through to the message components
		return parameterList = new ArrayList<Parameter>(message.components("Parameter").stream().map(c -> new Parameter(c)).collect(java.util.stream.Collectors.toList())) {
			public boolean add(Parameter item) {
				super.add(item);
				message.add(item.toMessage());
				return true;
			}
			public void add(int index, Parameter element) {
				throw new UnsupportedOperationException();
			}
			public boolean remove(Object o) {
				// Parameter does not override equals, so only the same wrapper object matches; its
				// own Message is then removed from the components.
				if (!(o instanceof Parameter)) return false;
				super.remove(o);
				message.remove(((Parameter)o).toMessage());
				return true;
			}
			public Parameter remove(int index) {
				Parameter element = get(index);
				this.remove(element);
				return element;
			}
			public boolean removeIf(Predicate<? super Parameter> filter) {
				// Matching elements are gathered first, then removed one by one through remove.
				return this.removeAll(java.util.stream.IntStream.range(0, this.size()).filter(i -> filter.test(this.get(i))).mapToObj(this::get).collect(java.util.stream.Collectors.toList()));
			}
			public boolean removeAll(Collection<?> c) {
				c.forEach(this::remove);
				return true;
			}
			public boolean addAll(Collection<? extends Parameter> c) {
				c.forEach(this::add);
				return true;
			}
			public boolean addAll(int index, Collection<? extends Parameter> c) {
				throw new UnsupportedOperationException();
			}
		};
	}

	public OperationStarted id(String id) {
		 if (id == null) {
			this.message.remove("id");
		} else {
			this.message.set("id", id);
		}
		return this;
	}

	public OperationStarted name(String name) {
		 if (name == null) {
			this.message.remove("name");
		} else {
			this.message.set("name", name);
		}
		return this;
	}

	public OperationStarted procedure(String procedure) {
		 if (procedure == null) {
			this.message.remove("procedure");
		} else {
			this.message.set("procedure", procedure);
		}
		return this;
	}

	public OperationStarted activity(String activity) {
		 if (activity == null) {
			this.message.remove("activity");
		} else {
			this.message.set("activity", activity);
		}
		return this;
	}

	public OperationStarted observable(String observable) {
		 if (observable == null) {
			this.message.remove("observable");
		} else {
			this.message.set("observable", observable);
		}
		return this;
	}

	public OperationStarted incidents(java.util.List<String> incidents) {
		// There is no null branch here; the list is handed to the message as it is.
		this.message.set("incidents", incidents);
		return this;
	}

	public OperationStarted actuation(String actuation) {
		 if (actuation == null) {
			this.message.remove("actuation");
		} else {
			this.message.set("actuation", actuation);
		}
		return this;
	}

	public OperationStarted parameterList(java.util.List<Parameter> parameter) { 
		// parameterList() is called first so the cached field exists before it is used directly.
		// The snapshot copy avoids changing the list while iterating over it. A null argument
		// throws NullPointerException in addAll after the old parameters have been removed.
		new ArrayList<>(parameterList()).forEach(v -> parameterList.remove(v));
		parameterList.addAll(parameter);
		return this;
	}

	public Message toMessage() { return super.toMessage(); }


	/**
	 * A Parameter is a name and value pair held in a Message of type Parameter; toMessage returns
	 * that same instance, which the list view's remove needs.
	 */
	public static class Parameter implements java.io.Serializable {
		protected Message message;

		public Parameter() {
			message = new Message("Parameter");
		}

		public Parameter(Message message) {
			this.message = message;
		}

		public String name() {
			return !message.contains("name") ? null : message.get("name").asString();
		}

		public String value() {
			return !message.contains("value") ? null : message.get("value").asString();
		}

		public Parameter name(String name) {
			 if (name == null) {
				this.message.remove("name");
			} else {
				this.message.set("name", name);
			}
			return this;
		}

		public Parameter value(String value) {
			 if (value == null) {
				this.message.remove("value");
			} else {
				this.message.set("value", value);
			}
			return this;
		}


		public Message toMessage() {
			return message;
		}

	}
}
