/*
 * Wraps a message event of type QueryAssertion that carries a required id plus optional query and
 * hash text, built on ObservableAssertion. Constructors funnel into the private one, which stores
 * the id before the superclass sees the message. Accessors read and write fields of the inherited
 * message, and setters return this so calls chain.
 */
package io.mitenix.cosmos.datahub.messages.universe;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

public class QueryAssertion  extends ObservableAssertion implements Serializable {

	public QueryAssertion(String ss, String id) {
		this(new MessageEvent("QueryAssertion", ss).toMessage(), id);
	}

	public QueryAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	/**
	 * Takes the id already present in the message; a null id is rejected by the private
	 * constructor with NullPointerException.
	 */
	public QueryAssertion(Message message) {
		this(message, message.get("id").asString());
	}

	private QueryAssertion(Message message, String id) {
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	public String id() {
		return message.get("id").asString();
	}

	@Override
	public QueryAssertion ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override
	public QueryAssertion ss(String ss) {
		super.ss(ss);
		return this;
	}

	/**
	 * A missing enabled field reads as true, so only an explicit false disables it.
	 */
	@Override
	public boolean enabled() {
		return message.get("enabled").asOptional(boolean.class).orElse(true);
	}

	@Override
	public QueryAssertion enabled(boolean enabled) {
		this.message.set("enabled", enabled);
		return this;
	}

	public static QueryAssertion fromString(String event) {
		return new QueryAssertion(new MessageReader(event).next());
	}

	/**
	 * Null when the field is absent, without reading it.
	 */
	public String query() {
		return !message.contains("query") ? null : message.get("query").asString();
	}

	public String hash() {
		return !message.contains("hash") ? null : message.get("hash").asString();
	}

	/**
	 * A null query removes the field, so query() then returns null.
	 */
	public QueryAssertion query(String query) {
		if (query == null) this.message.remove("query");
		else this.message.set("query", query);
		return this;
	}

	public QueryAssertion hash(String hash) {
		if (hash == null) this.message.remove("hash");
		else this.message.set("hash", hash);
		return this;
	}

	public Message toMessage() {
		return super.toMessage();
	}
}
