/*
 * Wraps a message as a person assertion with optional area, role, supervisor, email and phone
 * fields. Every constructor ends in the private one, which rejects a null id and writes it into
 * the message. Getters return null for absent keys and setters remove a key when given null, so
 * set-then-get round-trips, including null. Each setter returns this for chaining.
 */
package io.mitenix.cosmos.datahub.messages.universe;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

public class PersonAssertion extends ObservableAssertion implements Serializable {

	public PersonAssertion(String ss, String id) {
		this(new MessageEvent("PersonAssertion", ss).toMessage(), id);
	}

	public PersonAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	public PersonAssertion(Message message) {
		// Reads the id from the message so the private constructor can check and rewrite it; a
		// null id is rejected there.
		this(message, message.get("id").asString());
	}

	private PersonAssertion(Message message, String id) {
		// requireNonNull runs before set, so a null id fails before the message changes.
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	@Override public String id() { return message.get("id").asString(); }

	@Override public PersonAssertion ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override public PersonAssertion ss(String ss) {
		super.ss(ss);
		return this;
	}

	/**
	 * A missing "enabled" entry reads as true.
	 */
	@Override public boolean enabled() { return (boolean) message.get("enabled").asOptional(boolean.class).orElse(true); }

	@Override public PersonAssertion enabled(boolean enabled) {
		message.set("enabled", enabled);
		return this;
	}

	public static PersonAssertion fromString(String event) {
		// Only the first message from the reader is used.
		return new PersonAssertion(new MessageReader(event).next());
	}

	public String area() {
		// The contains check turns an absent key into null instead of reading a missing entry.
		return !message.contains("area") ? null : message.get("area").asString();
	}

	public String role() {
		return !message.contains("role") ? null : message.get("role").asString();
	}

	public String supervisor() {
		return !message.contains("supervisor") ? null : message.get("supervisor").asString();
	}

	public String email() {
		return !message.contains("email") ? null : message.get("email").asString();
	}

	public String phone() {
		return !message.contains("phone") ? null : message.get("phone").asString();
	}

	public PersonAssertion area(String area) {
		// Null removes the key, so area() then returns null.
		if (area == null) message.remove("area");
		else message.set("area", area);
		return this;
	}

	public PersonAssertion role(String role) {
		if (role == null) message.remove("role");
		else message.set("role", role);
		return this;
	}

	public PersonAssertion supervisor(String supervisor) {
		if (supervisor == null) message.remove("supervisor");
		else message.set("supervisor", supervisor);
		return this;
	}

	public PersonAssertion email(String email) {
		if (email == null) message.remove("email");
		else message.set("email", email);
		return this;
	}

	public PersonAssertion phone(String phone) {
		if (phone == null) message.remove("phone");
		else message.set("phone", phone);
		return this;
	}

}
