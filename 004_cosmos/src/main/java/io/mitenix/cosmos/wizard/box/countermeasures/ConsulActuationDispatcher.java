/*
 * Carries out an actuation as an operation run through a ConsulAccessor on the computer that hosts
 * the observable. execute resolves that computer and finds the observable's operation named like
 * the actuation. It then publishes an OperationStarted event, asks the accessor to run the
 * operation's activity, and publishes a paired OperationFinished event.
 */
package io.mitenix.cosmos.wizard.box.countermeasures;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.accessor.ConsulAccessor;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Computer;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.datahub.messages.actuation.OperationFinished;
import io.mitenix.cosmos.datahub.messages.actuation.OperationStarted;
import io.mitenix.cosmos.wizard.box.WizardBox;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ConsulActuationDispatcher implements Actuation {
	private final WizardBox box;

	public ConsulActuationDispatcher(WizardBox box) {
		this.box = box;
	}

	@Override
	public Result execute(io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure.Actuation actuation, Observable o, List<String> incidents, Object... parameters) {
		// A Computer is its own target; otherwise the container chain is climbed to the nearest
		// Computer.
		String target = o instanceof Computer ? o.id() : findComputerContainer(o);
		if (target == null) return new Result(false, "Computer not found");
		Observable.Operation operation = operation(actuation, o);
		if (operation == null) {
			Logger.error("Operation not found: " + actuation.name());
			return new Result(false, "Operation not found: " + actuation.name());
		}
		// The start event is published before the accessor is opened, so it goes out even if the
		// remote call then fails.
		OperationStarted operationStarted = startEvent(actuation, incidents, operation).observable(o.id());
		box.terminal().publish(operationStarted);
		// try-with-resources closes the accessor on both the normal and the exception path.
		try (ConsulAccessor accessor = new ConsulAccessor(box.session(), target).open()) {
			ConsulAccessor.Result response = requestActivity(o, accessor, operation);
			Result result = new Result(response.success(), response.remarks());
			// Published only when requestActivity returns, whether or not it reports success. An
			// AccessorException returns a failed Result with no finished event.
			box.terminal().publish(finishedEvent(actuation, operationStarted));
			return result;
		} catch (ConsulAccessor.AccessorException e) {
			Logger.warn(e.getMessage());
			return new Result(false, "Error executing operation: " + e.getMessage());
		}
	}

	@Override
	public Result dismiss(io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure.Actuation actuation, String actuationId, Observable observable) {
		return null;
	}

	private static Observable.Operation operation(io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure.Actuation a, Observable o) {
		// Matches by name only, taking the first operation whose name equals the actuation's, or
		// null when none does.
		return o.operationList().stream().filter(operation -> operation.name().equals(a.name())).findFirst().orElse(null);
	}

	private static ConsulAccessor.Result requestActivity(Observable observable, ConsulAccessor accessor, Observable.Operation operation) throws ConsulAccessor.AccessorException {
		// The observable id is passed as the single "observable" parameter of the activity.
		return accessor.requestActivity(operation.activity(), operation.name(), Map.of("observable", observable.id()));
	}

	private static OperationStarted startEvent(io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure.Actuation actuation, List<String> incidents, Observable.Operation operation) {
		return new OperationStarted("wizard")
				.id(UUID.randomUUID().toString())
				.activity(operation.activity())
				.name(actuation.name())
				.incidents(incidents)
				.actuation(actuation.id());
	}

	/**
	 * Reuses the start event's id, observable and actuation so both events can be paired.
	 */
	private OperationFinished finishedEvent(io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure.Actuation actuation, OperationStarted operationStarted) {
		return new OperationFinished("wizard").id(operationStarted.id()).name(actuation.name()).observable(operationStarted.observable()).actuation(operationStarted.actuation());
	}

	/**
	 * For A contained in B contained in Computer C, returns C's id. A chain that ends without a
	 * Computer returns null.
	 */
	private String findComputerContainer(Observable o) {
		while (o != null && !(o instanceof Computer)) o = o.container();
		return o == null ? null : o.id();
	}
}
