/*
 * Mutable holder for one agenda entry. Its fluent setters return this for chaining, and run() and
 * timeout() create empty options on first read, so callers never receive null from them.
 */
package io.mitenix.cosmos.wizard.box.agenda;

import io.mitenix.cosmos.wizard.box.AgendaService;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class CountermeasureSchema {
	private String observable;
	private String id;
	private String actuation;
	private Integer tries;
	private String arguments;
	private Run run;
	/**
	 * Package-private, unlike the other fields, so code in the same package can set it directly.
	 */
	Timeout timeout;

	public String observable() {
		return observable;
	}

	public String id() {
		return id;
	}

	public String actuation() {
		return actuation;
	}

	public Integer tries() {
		return tries;
	}

	public String arguments() {
		return arguments;
	}

	public CountermeasureSchema observable(String observable) {
		this.observable = observable;
		return this;
	}

	public CountermeasureSchema id(String id) {
		this.id = id;
		return this;
	}

	public CountermeasureSchema actuation(String actuation) {
		this.actuation = actuation;
		return this;
	}

	public CountermeasureSchema tries(Integer tries) {
		this.tries = tries;
		return this;
	}

	public CountermeasureSchema arguments(String arguments) {
		this.arguments = arguments;
		return this;
	}

	public Run run() {
		return run == null ? run = new Run() : run;
	}

	public CountermeasureSchema run(Run run) {
		this.run = run;
		return this;
	}

	public Timeout timeout() {
		return timeout == null ? timeout = new Timeout(null) : timeout;
	}

	public CountermeasureSchema timeout(Timeout timeout) {
		this.timeout = timeout;
		return this;
	}

	/**
	 * Run adds nothing to AgendaService.Option; it only gives the run option its own type.
	 */
	public static class Run extends AgendaService.Option {}

	public static class Timeout extends AgendaService.Option {
		Instant timeout;

		public Timeout(Instant timeout) {
			// Truncates to whole seconds, so 12:00:05.750 becomes 12:00:05. A null instant stays
			// null, which is what timeout() stores when none was set.
			this.timeout = timeout == null ? null : timeout.truncatedTo(ChronoUnit.SECONDS);
		}

		public Instant on() {
			return timeout;
		}
	}
}
