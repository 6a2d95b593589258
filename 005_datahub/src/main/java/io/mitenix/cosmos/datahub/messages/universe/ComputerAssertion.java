/*
 * Wraps a Message as a typed, chainable view of a computer's attributes, layered on
 * HardwareAssertion. Every constructor ends in the private one, which writes a non-null "id" onto
 * the message before passing it up, so all getters and setters then read and write that one
 * message directly. String getters return null when their attribute is absent, and enabled()
 * treats a missing flag as true. Most setters remove the attribute on null, and each setter
 * returns this so calls can be chained.
 */
package io.mitenix.cosmos.datahub.messages.universe;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

public class ComputerAssertion extends HardwareAssertion implements Serializable {

	/**
	 * Builds a fresh event typed "ComputerAssertion" and stamps the given id on it; a null id
	 * makes the private constructor throw NullPointerException.
	 */
	public ComputerAssertion(String ss, String id) {
		this(new MessageEvent("ComputerAssertion", ss).toMessage(), id);
	}

	public ComputerAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	/**
	 * Takes the id already stored in the message; if that read yields null, requireNonNull rejects
	 * it.
	 */
	public ComputerAssertion(Message message) {
		this(message, message.get("id").asString());
	}

	private ComputerAssertion(Message message, String id) {
		// The super call lands in HardwareAssertion(Message), which reads "id" back from the
		// message and sets it again on its way up the chain.
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	public String id() {
		return message.get("id").asString();
	}

	/**
	 * Only narrows the return type so a chain keeps the ComputerAssertion type; the superclass
	 * handles the value itself.
	 */
	public ComputerAssertion ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	public ComputerAssertion ss(String ss) {
		super.ss(ss);
		return this;
	}

	public boolean enabled() {
		// A message without an "enabled" attribute counts as enabled.
		return message.get("enabled").asOptional(boolean.class).orElse(true);
	}

	public ComputerAssertion enabled(boolean enabled) {
		this.message.set("enabled", enabled);
		return this;
	}

	/**
	 * Parses the text with MessageReader and wraps only the first message it yields.
	 */
	public static ComputerAssertion fromString(String event) {
		return new ComputerAssertion(new MessageReader(event).next());
	}		

	public String architecture() {
		return !message.contains("architecture") ? null : message.get("architecture").asString();
	}

	public String os() {
		return !message.contains("os") ? null : message.get("os").asString();
	}

	/**
	 * Unlike the string getters there is no contains() check here, so a missing attribute gives
	 * whatever asInteger returns.
	 */
	public Integer cores() {
		return message.get("cores").asInteger();
	}

	public Long diskSize() {
		return message.get("diskSize").asLong();
	}

	public Long memorySize() {
		return message.get("memorySize").asLong();
	}

	public Long maxOpenFiles() {
		return message.get("maxOpenFiles").asLong();
	}

	public String jvm() {
		return !message.contains("jvm") ? null : message.get("jvm").asString();
	}

	public String isp() {
		return !message.contains("isp") ? null : message.get("isp").asString();
	}

	public ComputerAssertion architecture(String architecture) {
		if (architecture == null) this.message.remove("architecture");
		else this.message.set("architecture", architecture);
		return this;
	}

	public ComputerAssertion os(String os) {
		if (os == null) this.message.remove("os");
		else this.message.set("os", os);
		return this;
	}

	/**
	 * There is no null branch here: the value goes straight to set, whereas the Long and String
	 * setters remove the attribute on null.
	 */
	public ComputerAssertion cores(Integer cores) {
		this.message.set("cores", cores);
		return this;
	}

	public ComputerAssertion diskSize(Long diskSize) {
		if (diskSize == null) this.message.remove("diskSize");
		else this.message.set("diskSize", diskSize);
		return this;
	}

	public ComputerAssertion memorySize(Long memorySize) {
		if (memorySize == null) this.message.remove("memorySize");
		else this.message.set("memorySize", memorySize);
		return this;
	}

	public ComputerAssertion maxOpenFiles(Long maxOpenFiles) {
		if (maxOpenFiles == null) this.message.remove("maxOpenFiles");
		else this.message.set("maxOpenFiles", maxOpenFiles);
		return this;
	}

	public ComputerAssertion jvm(String jvm) {
		if (jvm == null) this.message.remove("jvm");
		else this.message.set("jvm", jvm);
		return this;
	}

	public ComputerAssertion isp(String isp) {
		if (isp == null) this.message.remove("isp");
		else this.message.set("isp", isp);
		return this;
	}

	public Message toMessage() {
		return super.toMessage();
	}


}
