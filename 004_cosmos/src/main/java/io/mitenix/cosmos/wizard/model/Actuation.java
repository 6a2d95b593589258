/*
 * Mutable base record of an action taken on an observable for a list of incidents, shared by
 * Operation and WorkOrder. The id, observable, code, incidents and start time are fixed at
 * construction. The finish time, state and try count change through setters that return the same
 * instance, so they can be chained.
 */
package io.mitenix.cosmos.wizard.model;

import java.time.Instant;
import java.util.List;

public abstract class Actuation {

	protected final String id;
	protected final String observable;
	protected final String code;
	protected final List<String> incidents;
	protected final Instant started;
	protected Instant finished;
	protected State state;
	protected int tries;

	public enum State {Started, Finished, Cancelled}

	/**
	 * A new actuation starts in Started with one try; finished stays null until setFinished is
	 * called.
	 */
	public Actuation(String id, String observable, String code, List<String> incidents, Instant started) {
		this.id = id;
		this.observable = observable;
		this.code = code;
		this.incidents = incidents;
		this.started = started;
		state = State.Started;
		tries = 1;
	}

	public String id() {
		return id;
	}

	public String observable() {
		return observable;
	}

	public String code() {
		return code;
	}

	public List<String> incidents() {
		return incidents;
	}

	public Instant started() {
		return started;
	}

	public Instant finished() {
		return finished;
	}

	public State state() {
		return state;
	}

	public int tries() {
		return tries;
	}

	public Actuation setFinished(Instant finished) {
		this.finished = finished;
		return this;
	}

	public Actuation setState(State state) {
		this.state = state;
		return this;
	}

	/**
	 * The count has no upper bound; each call adds one try.
	 */
	public Actuation addTry() {
		tries++;
		return this;
	}
}
