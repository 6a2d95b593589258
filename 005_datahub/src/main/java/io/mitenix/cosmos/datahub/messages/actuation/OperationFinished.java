/*
 * Wraps a message event named OperationFinished in a typed view, and the underlying Message is its
 * only real state. Each getter reads an attribute or component from that Message, and each setter
 * writes straight back to it and returns this for chaining. Passing null to a scalar setter
 * removes the attribute rather than storing a null. The incident strings and the single Result
 * component are exposed as objects whose changes are forwarded to the same Message.
 */
package io.mitenix.cosmos.datahub.messages.actuation;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

public class OperationFinished extends MessageEvent implements Serializable {
	private List<Result> resultList = null;

	public OperationFinished(String ss) {
		// Builds a fresh event typed OperationFinished that carries the given ss, then wraps that
		// event's Message.
		this(new MessageEvent("OperationFinished", ss).toMessage());
	}

	public OperationFinished(MessageEvent event) {
		this(event.toMessage());
	}

	public OperationFinished(Message message) {
		super(message);
	}

	private OperationFinished(Message message, String id) { 
		// requireNonNull throws NullPointerException with the given text when id is null;
		// otherwise id is written into the message before it is wrapped.
		super(message.set("id", java.util.Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	/**
	 * Overridden only to narrow the return type, so chained calls keep the OperationFinished type.
	 */
	public OperationFinished ts(java.time.Instant ts) {
		super.ts(ts);
		return this;
	}

	public OperationFinished ss(String ss) {
		super.ss(ss);
		return this;
	}

	public static OperationFinished fromString(String event) {
		// Parses the text and wraps only the first message the reader yields.
		return new OperationFinished(new MessageReader(event).next());
	}

	public String id() {
		return !message.contains("id") ? null : message.get("id").asString();
	}

	public String name() {
		return !message.contains("name") ? null : message.get("name").asString();
	}

	public String observable() {
		return !message.contains("observable") ? null : message.get("observable").asString();
	}

	public String actuation() {
		return !message.contains("actuation") ? null : message.get("actuation").asString();
	}

	public java.util.List<String> incident() {
		// Each call copies the current values into a new list, so two calls give independent
		// lists; a null array yields an empty list.
		String[] result = message.get("incident").as(String[].class);
		// list view whose changes are written through to the message
		return new java.util.ArrayList<String>(result != null ? java.util.Arrays.asList(result) : java.util.Collections.<String>emptyList()){
			// The value goes to the end of both the list and the attribute, which is why inserting
			// at an index is refused.
			public boolean add(String value) {
				super.add(value);
				message.append("incident", value);
				return true;
			}
			public void add(int index, String element) {
				throw new UnsupportedOperationException();
			}
			public boolean remove(Object value) {
				if (!(value instanceof String)) return false;
				super.remove(value);
				message.remove("incident", value);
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
				// Matching elements are collected first and removed afterwards, so the list is
				// never changed while it is being scanned.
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
				message.remove("incident");
			}
		};
	}

	public Result result() {
		// Only the first Result component is read; the result is null when there is none.
		java.util.List<Message> components = message.components("Result");
		return components.isEmpty() ? null : new Result(components.get(0));
	}

	public OperationFinished id(String id) {
		 if (id == null) {
			this.message.remove("id");
		} else {
			this.message.set("id", id);
		}
		return this;
	}

	public OperationFinished name(String name) {
		 if (name == null) {
			this.message.remove("name");
		} else {
			this.message.set("name", name);
		}
		return this;
	}

	public OperationFinished observable(String observable) {
		 if (observable == null) {
			this.message.remove("observable");
		} else {
			this.message.set("observable", observable);
		}
		return this;
	}

	public OperationFinished actuation(String actuation) {
		 if (actuation == null) {
			this.message.remove("actuation");
		} else {
			this.message.set("actuation", actuation);
		}
		return this;
	}

	public OperationFinished incident(java.util.List<String> incident) {
		// Unlike the other setters this has no null branch; the list is handed to the message as
		// is.
		this.message.set("incident", incident);
		return this;
	}

	public OperationFinished result(Result result) { 
		// Every existing Result component is removed before adding, so at most one remains;
		// passing null only clears them.
		message.components("Result").forEach(v -> message.remove(v));
		if (result != null) message.add(result.toMessage());
		return this;
	}

	public Message toMessage() { return super.toMessage(); }


	/**
	 * A Result holds a success flag and a message text in a Message of type Result; it keeps the
	 * Message it is given, so its setters change that same instance.
	 */
	public static class Result implements java.io.Serializable {
		protected Message message;

		public Result() {
			message = new Message("Result");
		}

		public Result(Message message) {
			this.message = message;
		}

		public Boolean success() {
			return message.get("success").asBoolean();
		}

		public String message() {
			return !message.contains("message") ? null : message.get("message").asString();
		}

		public Result success(Boolean success) {
			 if (success == null) {
				this.message.remove("success");
			} else {
				this.message.set("success", success);
			}
			return this;
		}

		public Result message(String message) {
			 if (message == null) {
				this.message.remove("message");
			} else {
				this.message.set("message", message);
			}
			return this;
		}


		public Message toMessage() {
			return message;
		}

	}
}
