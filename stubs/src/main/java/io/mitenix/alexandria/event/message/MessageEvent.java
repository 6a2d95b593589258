// Stand-in for the alexandria framework's MessageEvent: an event that is a view over a Message holding ts and ss as attributes.
package io.mitenix.alexandria.event.message;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.message.Message;

import java.time.Instant;

public class MessageEvent implements Event {
	protected Message message;

	public MessageEvent(String type, String ss) {
		this.message = new Message(type).set("ts", Instant.now()).set("ss", ss);
	}

	public MessageEvent(Message message) {
		this.message = message;
	}

	@Override
	public String type() {
		return message.type();
	}

	@Override
	public Instant ts() {
		return message.get("ts").asInstant();
	}

	@Override
	public String ss() {
		return message.get("ss").asString();
	}

	public MessageEvent ts(Instant ts) {
		message.set("ts", ts);
		return this;
	}

	public MessageEvent ss(String ss) {
		message.set("ss", ss);
		return this;
	}

	public Message toMessage() {
		return message;
	}

	@Override
	public String toString() {
		return message.toString();
	}
}
