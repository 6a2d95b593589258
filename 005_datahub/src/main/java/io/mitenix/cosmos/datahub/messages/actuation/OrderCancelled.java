/*
 * Wraps a message event named OrderCancelled in a typed view with id, code, observable, actuation
 * and reason attributes. Each getter returns null when its attribute is absent. Each setter writes
 * to the underlying Message and returns this for chaining, and passing null removes the attribute.
 * There are no lists or components, so the Message is the only state.
 */
package io.mitenix.cosmos.datahub.messages.actuation;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;

public class OrderCancelled extends MessageEvent implements Serializable {
	public OrderCancelled(String ss) {
		// Builds a fresh event typed OrderCancelled that carries the given ss, then wraps that
		// event's Message.
		this(new MessageEvent("OrderCancelled", ss).toMessage());
	}

	public OrderCancelled(MessageEvent event) {
		this(event.toMessage());
	}

	public OrderCancelled(Message message) {
		super(message);
	}

	private OrderCancelled(Message message, String id) { 
		// requireNonNull throws NullPointerException with the given text when id is null, before
		// anything is wrapped.
		super(message.set("id", java.util.Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	public OrderCancelled ts(java.time.Instant ts) {
		super.ts(ts);
		return this;
	}

	public OrderCancelled ss(String ss) {
		super.ss(ss);
		return this;
	}

	public static OrderCancelled fromString(String event) {
		// Only the first message parsed from the text is wrapped.
		return new OrderCancelled(new MessageReader(event).next());
	}

	public String id() {
		return !message.contains("id") ? null : message.get("id").asString();
	}

	public String code() {
		return !message.contains("code") ? null : message.get("code").asString();
	}

	public String observable() {
		return !message.contains("observable") ? null : message.get("observable").asString();
	}

	public String actuation() {
		return !message.contains("actuation") ? null : message.get("actuation").asString();
	}

	public String reason() {
		return !message.contains("reason") ? null : message.get("reason").asString();
	}

	public OrderCancelled id(String id) {
		 if (id == null) {
			this.message.remove("id");
		} else {
			this.message.set("id", id);
		}
		return this;
	}

	public OrderCancelled code(String code) {
		 if (code == null) {
			this.message.remove("code");
		} else {
			this.message.set("code", code);
		}
		return this;
	}

	public OrderCancelled observable(String observable) {
		 if (observable == null) {
			this.message.remove("observable");
		} else {
			this.message.set("observable", observable);
		}
		return this;
	}

	public OrderCancelled actuation(String actuation) {
		 if (actuation == null) {
			this.message.remove("actuation");
		} else {
			this.message.set("actuation", actuation);
		}
		return this;
	}

	public OrderCancelled reason(String reason) {
		 if (reason == null) {
			this.message.remove("reason");
		} else {
			this.message.set("reason", reason);
		}
		return this;
	}

	/**
	 * Returns the Message that every getter and setter above reads and writes.
	 */
	public Message toMessage() { return super.toMessage(); }


}
