package io.mitenix.cosmos.wizard.box.countermeasures;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.wizard.box.WizardBox;

import java.util.List;
import java.util.Map;

public class CounterMeasureFactory {
	private final Map<ActuationType, Provider<Actuation>> map;

	public enum ActuationType {
		operation,
		workorder
	}

	interface Provider<CounterMeasure> {
		CounterMeasure get();
	}

	public CounterMeasureFactory(WizardBox box) {
		// Each lookup creates a fresh dispatcher, so no state is shared between actuations.
		this.map = Map.of(
				ActuationType.operation,
				() -> new ConsulActuationDispatcher(box),
				ActuationType.workorder,
				() -> new OrderActuationDispatcher(box)
		);
	}

	public Actuation get(ActuationType dispatcher) {
		// The fallback provider is built on every call, but it only logs when it is actually used.
		return map.getOrDefault(dispatcher, nullDispatcher(dispatcher)).get();
	}

	/**
	 * The fallback dispatcher logs the type and returns null Results, which callers must handle.
	 */
	private static Provider<Actuation> nullDispatcher(ActuationType dispatcher) {
		return () -> {
			Logger.error("Dispatcher not found: " + dispatcher);
			return new Actuation() {
				@Override
				public Result execute(Countermeasure.Actuation actuation, Observable observable, List<String> incidents, Object... parameters) {
					return null;
				}

				@Override
				public Result dismiss(Countermeasure.Actuation actuation, String actuationId, Observable observable) {
					return null;
				}
			};
		};
	}


}
