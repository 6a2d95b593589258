/*
 * Wraps a message event of type PlaceAssertion that carries a required id plus optional place
 * fields: label, area, coordinates, region, city, address, postal code, time offset and a dst
 * flag. Every constructor funnels into the private one, which writes the id into the message
 * before handing it to MessageEvent. Getters read fields from the inherited message, and setters
 * write them there and return this so calls chain.
 */
package io.mitenix.cosmos.datahub.messages.universe;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

public class PlaceAssertion  extends MessageEvent implements Serializable {
	/**
	 * Stored in the message by constant name and read back with valueOf, so renaming a constant
	 * breaks reading messages that already hold the old name.
	 */
	public enum Dst { enabled, disabled }

	/**
	 * Builds a fresh event typed PlaceAssertion for the given ss, then goes through the private
	 * constructor to attach the id.
	 */
	public PlaceAssertion(String ss, String id) {
		this(new MessageEvent("PlaceAssertion", ss).toMessage(), id);
	}

	public PlaceAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	/**
	 * Takes the id already in the message; if that read yields null, the private constructor
	 * throws NullPointerException.
	 */
	public PlaceAssertion(Message message) {
		this(message, message.get("id").asString());
	}

	/**
	 * Single point where the id is checked and stored; a null id fails here before the superclass
	 * sees the message.
	 */
	private PlaceAssertion(Message message, String id) {
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	public String id() {
		return message.get("id").asString();
	}

	/**
	 * Overridden only to narrow the return type, so chained calls keep PlaceAssertion.
	 */
	@Override
	public PlaceAssertion ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override
	public PlaceAssertion ss(String ss) {
		super.ss(ss);
		return this;
	}

	/**
	 * An absent enabled field counts as true, so only an explicit false disables the assertion.
	 */
	public boolean enabled() {
		return message.get("enabled").asOptional(boolean.class).orElse(true);
	}

	public PlaceAssertion enabled(boolean enabled) {
		this.message.set("enabled", enabled);
		return this;
	}

	/**
	 * Parses the text and wraps only the first message the reader yields.
	 */
	public static PlaceAssertion fromString(String event) {
		return new PlaceAssertion(new MessageReader(event).next());
	}

	/**
	 * Returns null when the field is absent instead of reading it, matching the setters that
	 * remove the field on null.
	 */
	public String label() {
		return !message.contains("label") ? null : message.get("label").asString();
	}

	public String area() {
		return !message.contains("area") ? null : message.get("area").asString();
	}

	public String coordinates() {
		return !message.contains("coordinates") ? null : message.get("coordinates").asString();
	}

	public Integer timeOffset() {
		return message.get("timeOffset").asInteger();
	}

	public String region() {
		return !message.contains("region") ? null : message.get("region").asString();
	}

	public String city() {
		return !message.contains("city") ? null : message.get("city").asString();
	}

	public String address() {
		return !message.contains("address") ? null : message.get("address").asString();
	}

	public String postalCode() {
		return !message.contains("postalCode") ? null : message.get("postalCode").asString();
	}

	/**
	 * Dst.valueOf throws IllegalArgumentException when the stored text is not exactly enabled or
	 * disabled.
	 */
	public PlaceAssertion.Dst dst() {
		return !message.contains("dst") ? null : PlaceAssertion.Dst.valueOf(message.get("dst").asString());
	}

	/**
	 * Passing null removes the field, so label() reports null again.
	 */
	public PlaceAssertion label(String label) {
		if (label == null) this.message.remove("label");
		else this.message.set("label", label);
		return this;
	}

	public PlaceAssertion area(String area) {
		if (area == null) this.message.remove("area");
		else this.message.set("area", area);
		return this;
	}

	public PlaceAssertion coordinates(String coordinates) {
		if (coordinates == null) this.message.remove("coordinates");
		else this.message.set("coordinates", coordinates);
		return this;
	}

	/**
	 * Sets the value as given; unlike the string setters there is no branch that removes the field
	 * on null.
	 */
	public PlaceAssertion timeOffset(Integer timeOffset) {
		this.message.set("timeOffset", timeOffset);
		return this;
	}

	public PlaceAssertion region(String region) {
		if (region == null) this.message.remove("region");
		else this.message.set("region", region);
		return this;
	}

	public PlaceAssertion city(String city) {
		if (city == null) this.message.remove("city");
		else this.message.set("city", city);
		return this;
	}

	public PlaceAssertion address(String address) {
		if (address == null) this.message.remove("address");
		else this.message.set("address", address);
		return this;
	}

	public PlaceAssertion postalCode(String postalCode) {
		if (postalCode == null) this.message.remove("postalCode");
		else this.message.set("postalCode", postalCode);
		return this;
	}

	/**
	 * Stores the constant name: Dst.disabled becomes the text disabled, which dst() turns back
	 * into Dst.disabled.
	 */
	public PlaceAssertion dst(PlaceAssertion.Dst dst) {
		if (dst == null) this.message.remove("dst");
		else this.message.set("dst", dst.name());
		return this;
	}

	public Message toMessage() {
		return super.toMessage();
	}
}
