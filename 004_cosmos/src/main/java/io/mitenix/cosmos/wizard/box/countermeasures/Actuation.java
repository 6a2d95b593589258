/*
 * Contract for dispatchers that carry out or cancel a countermeasure actuation on an observable.
 */
package io.mitenix.cosmos.wizard.box.countermeasures;

import io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;

import java.util.List;

public interface Actuation {

	/**
	 * success drives retry scheduling in Countermeasure; remarks carries a readable reason.
	 */
	record Result(boolean success, String remarks) {}

	Result execute(Countermeasure.Actuation actuation, Observable observable, List<String> incidents, Object... parameters);
	Result dismiss(Countermeasure.Actuation actuation, String actuationId, Observable observable);

}
