/*
 * Wraps a Message as an operation-executed event and reads or writes its observable, activity and
 * operation attributes directly on that message. Getters return null when an attribute is absent,
 * and setters given null remove it. Setters return this so calls can be chained. Result and
 * Parameter are nested component messages. The parameter list is built once, cached, and mirrors
 * each add and remove onto the underlying message.
 */
package io.mitenix.cosmos.datahub.messages.actuation;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class OperationExecuted extends MessageEvent implements Serializable {
	private List<Result> resultList = null;
	/**
	 * Lazy cache filled by parameterList(). Once built, it does not see Parameter components added
	 * to the message by any other route.
	 */
	private List<Parameter> parameterList = null;

	public OperationExecuted(String ss) {
		// Builds a MessageEvent of type "OperationExecuted" with the given ss, then adopts its
		// message.
		this(new MessageEvent("OperationExecuted", ss).toMessage());
	}

	public OperationExecuted(MessageEvent event) {
		this(event.toMessage());
	}

	public OperationExecuted(Message message) {
		super(message);
	}

	private OperationExecuted(Message message, String id) {
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	@Override
	public OperationExecuted ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override
	public OperationExecuted ss(String ss) {
		super.ss(ss);
		return this;
	}

	public static OperationExecuted fromString(String event) {
		// Only the first message the reader yields is used.
		return new OperationExecuted(new MessageReader(event).next());
	}
	public String observable() {
		return !message.contains("observable") ? null : message.get("observable").asString();
	}

	public String activity() {
		return !message.contains("activity") ? null : message.get("activity").asString();
	}

	public String operation() {
		return !message.contains("operation") ? null : message.get("operation").asString();
	}

	public Result result() {
		// Reads only the first Result component, so extra Result components are ignored; returns
		// null when there is none.
		List<Message> components = message.components("Result");
		return components.isEmpty() ? null : new Result(components.get(0));
	}

	public List<Parameter> parameterList() {
		if (parameterList != null) return parameterList;
		// The list is seeded from the current Parameter components. Appending also adds the
		// element's own message to the event, so list and message grow together.
		return parameterList = new ArrayList<Parameter>(message.components("Parameter").stream().map(c -> new Parameter(c)).collect(Collectors.toList())) {
			@Override
			public boolean add(Parameter element) {
				super.add(element);
				message.add(element.toMessage());
				return true;
			}

			@Override
			public void add(int index, Parameter element) {
				// Positional inserts throw; only appending through add is mirrored onto the
				// message.
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean remove(Object o) {
				if (!(o instanceof Parameter)) return false;
				// Removes from both the list and the message, and returns true even when the
				// element was not present.
				super.remove(o);
				message.remove(((Parameter) o).toMessage());
				return true;
			}

			@Override
			public Parameter remove(int index) {
				// Delegates to remove(Object) so the message is updated too.
				Parameter element = get(index);
				remove(element);
				return element;
			}

			@Override
			public boolean removeIf(Predicate<? super Parameter> filter) {
				// Matching elements are collected before any removal, so index shifts cannot skip
				// elements during the scan.
				return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
			}

			@Override
			public boolean removeAll(Collection<?> c) {
				// Each element goes through remove(Object) to keep the message in step; the result
				// is true whatever was removed.
				c.forEach(this::remove);
				return true;
			}

			@Override
			public boolean addAll(Collection<? extends Parameter> c) {
				// Each element goes through add so the message gets every one.
				c.forEach(this::add);
				return true;
			}

			@Override
			public boolean addAll(int index, Collection<? extends Parameter> c) {
				throw new UnsupportedOperationException();
			}
		};
	}

	public OperationExecuted observable(String observable) {
		if (observable == null) this.message.remove("observable"); else this.message.set("observable", observable);
		return this;
	}

	public OperationExecuted activity(String activity) {
		if (activity == null) this.message.remove("activity"); else this.message.set("activity", activity);
		return this;
	}

	public OperationExecuted operation(String operation) {
		if (operation == null) this.message.remove("operation"); else this.message.set("operation", operation);
		return this;
	}

	public OperationExecuted result(Result result) {
		// Clears every existing Result component first, so after this call the message holds only
		// the new one, or none when result is null.
		message.components("Result").forEach(v -> message.remove(v));
		if (result != null) message.add(result.toMessage());
		return this;
	}

	public OperationExecuted parameterList(List<Parameter> parameter) {
		// parameterList() is called first to make sure the cache exists. Iterating over a copy
		// keeps removals from disturbing the loop. A null argument throws in addAll after the list
		// has already been cleared.
		new ArrayList<>(parameterList()).forEach(v -> parameterList.remove(v));
		parameterList.addAll(parameter);
		return this;
	}

	@Override
	public Message toMessage() {
		return super.toMessage();
	}

	public static class Result implements Serializable {
		/**
		 * The wrapped message is used in place, so setters write straight into it, and toMessage
		 * hands back that same instance.
		 */
		protected Message message;

		public Result() {
			message = new Message("Result");
		}

		public Result(Message message) {
			this.message = message;
		}
		public Boolean success() {
			return !message.contains("success") ? null : message.get("success").asBoolean();
		}

		public String message() {
			return !message.contains("message") ? null : message.get("message").asString();
		}

		public Result success(Boolean success) {
			if (success == null) this.message.remove("success"); else this.message.set("success", success);
			return this;
		}

		public Result message(String message) {
			if (message == null) this.message.remove("message"); else this.message.set("message", message);
			return this;
		}

		public Message toMessage() {
			return message;
		}
	}

	public static class Parameter implements Serializable {
		/**
		 * Same in-place wrapping as Result: setters modify the message that toMessage returns.
		 */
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
			if (name == null) this.message.remove("name"); else this.message.set("name", name);
			return this;
		}

		public Parameter value(String value) {
			if (value == null) this.message.remove("value"); else this.message.set("value", value);
			return this;
		}

		public Message toMessage() {
			return message;
		}
	}
}
