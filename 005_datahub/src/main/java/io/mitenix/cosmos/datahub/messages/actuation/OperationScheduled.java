/*
 * Wraps a message event named OperationScheduled in a typed view. It carries a name, procedure,
 * activity, observable, a timing choice with an optional date, and a list of parameters. Scalar
 * getters read attributes of the underlying Message and return null when one is absent. Setters
 * write those attributes back, return this, and remove the attribute when given null. Parameters
 * are Parameter components, reached through a cached list whose add and remove calls are forwarded
 * to the Message.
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

public class OperationScheduled extends MessageEvent implements Serializable {
	/**
	 * Stored in the message as the constant's name, so AtDate is written as the string AtDate and
	 * read back through valueOf.
	 */
	public enum When {
		TurnOn,
		AtDate
	}

	private List<Parameter> parameterList = null;

	public OperationScheduled(String ss) {
		this(new MessageEvent("OperationScheduled", ss).toMessage());
	}

	public OperationScheduled(MessageEvent event) {
		this(event.toMessage());
	}

	public OperationScheduled(Message message) {
		super(message);
	}

	private OperationScheduled(Message message, String id) { 
		// requireNonNull throws NullPointerException with the given text when id is null, before
		// the message is wrapped.
		super(message.set("id", java.util.Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	public OperationScheduled ts(java.time.Instant ts) {
		super.ts(ts);
		return this;
	}

	public OperationScheduled ss(String ss) {
		super.ss(ss);
		return this;
	}

	public static OperationScheduled fromString(String event) {
		// Parses the text and wraps only the first message the reader yields.
		return new OperationScheduled(new MessageReader(event).next());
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

	public When when() {
		// valueOf throws IllegalArgumentException when the stored string matches no constant's
		// name exactly.
		return !message.contains("when") ? null : When.valueOf(message.get("when").asString());
	}

	public java.time.Instant whenDate() {
		return !message.contains("whenDate") ? null : message.get("whenDate").asInstant();
	}

	public java.util.List<Parameter> parameterList() {
		// The list is built on the first call and kept in the field, so later calls return the
		// same list. Parameter components added to the message by other means after that point are
		// not seen by it.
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
				// Parameter does not override equals, so only the same wrapper object is matched;
				// its own Message is then removed from the components.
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
				// Matching elements are collected before any is removed, so the list is not
				// changed while it is being scanned.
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

	public OperationScheduled id(String id) {
		 if (id == null) {
			this.message.remove("id");
		} else {
			this.message.set("id", id);
		}
		return this;
	}

	public OperationScheduled name(String name) {
		 if (name == null) {
			this.message.remove("name");
		} else {
			this.message.set("name", name);
		}
		return this;
	}

	public OperationScheduled procedure(String procedure) {
		 if (procedure == null) {
			this.message.remove("procedure");
		} else {
			this.message.set("procedure", procedure);
		}
		return this;
	}

	public OperationScheduled activity(String activity) {
		 if (activity == null) {
			this.message.remove("activity");
		} else {
			this.message.set("activity", activity);
		}
		return this;
	}

	public OperationScheduled observable(String observable) {
		 if (observable == null) {
			this.message.remove("observable");
		} else {
			this.message.set("observable", observable);
		}
		return this;
	}

	public OperationScheduled when(When when) {
		 if (when == null) {
			this.message.remove("when");
		} else {
			this.message.set("when", when.name());
		}
		return this;
	}

	public OperationScheduled whenDate(java.time.Instant whenDate) {
		 if (whenDate == null) {
			this.message.remove("whenDate");
		} else {
			this.message.set("whenDate", whenDate);
		}
		return this;
	}

	public OperationScheduled parameterList(java.util.List<Parameter> parameter) { 
		// Calling parameterList() first makes sure the cached field exists before it is used
		// directly. The snapshot copy lets each old entry be removed without changing the list
		// being iterated. A null argument makes addAll throw NullPointerException after the old
		// entries are already gone.
		new ArrayList<>(parameterList()).forEach(v -> parameterList.remove(v));
		parameterList.addAll(parameter);
		return this;
	}

	public Message toMessage() { return super.toMessage(); }


	/**
	 * A Parameter is a name and value pair held in a Message of type Parameter. toMessage returns
	 * the very instance it wraps, and the list view's remove relies on this to find the component.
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
