/*
 * Wraps a message event of type ServiceAssertion with a required id and an optional url, extending
 * SoftwareAssertion. Constructors route through the private one, which stores the id and passes
 * the message to the SoftwareAssertion Message constructor; setters return this for chaining.
 */
package io.mitenix.cosmos.datahub.messages.universe;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

public class ServiceAssertion  extends SoftwareAssertion implements Serializable {

	public ServiceAssertion(String ss, String id) {
		this(new MessageEvent("ServiceAssertion", ss).toMessage(), id);
	}

	public ServiceAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	public ServiceAssertion(Message message) {
		this(message, message.get("id").asString());
	}

	/**
	 * Sets the id, then SoftwareAssertion(Message) reads that same id back and sets it again, so
	 * the null check runs at both levels: id s1 is written, reread as s1, and written once more.
	 */
	private ServiceAssertion(Message message, String id) {
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	public String id() {
		return message.get("id").asString();
	}

	@Override
	public ServiceAssertion ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override
	public ServiceAssertion ss(String ss) {
		super.ss(ss);
		return this;
	}

	@Override
	public boolean enabled() {
		return message.get("enabled").asOptional(boolean.class).orElse(true);
	}

	@Override
	public ServiceAssertion enabled(boolean enabled) {
		this.message.set("enabled", enabled);
		return this;
	}

	public static ServiceAssertion fromString(String event) {
		return new ServiceAssertion(new MessageReader(event).next());
	}

	public String url() {
		return !message.contains("url") ? null : message.get("url").asString();
	}

	/**
	 * A null url removes the field, so url() returns null again.
	 */
	public ServiceAssertion url(String url) {
		if (url == null) this.message.remove("url");
		else this.message.set("url", url);
		return this;
	}

	public Message toMessage() {
		return super.toMessage();
	}
}
