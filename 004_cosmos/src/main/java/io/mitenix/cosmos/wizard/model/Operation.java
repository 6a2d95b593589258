/*
 * An Actuation that also holds a map of string parameters; the countermeasure argument is stored
 * as the inherited code.
 */
package io.mitenix.cosmos.wizard.model;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public class Operation extends Actuation {

	private final Map<String, String> parameters;

	public Operation(String id, String observable, String countermeasure, List<String> incidents, Instant started, Map<String, String> parameters) {
		super(id, observable, countermeasure, incidents, started);
		this.parameters = parameters;
	}

	public Map<String, String> parameters() {
		return parameters;
	}
}
