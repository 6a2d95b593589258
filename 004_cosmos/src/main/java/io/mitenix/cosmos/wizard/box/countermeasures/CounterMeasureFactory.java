/*
 * Maps each ActuationType to a provider that builds a fresh dispatcher bound to the given
 * WizardBox, so get returns a new instance on every call.
 */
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

	interface Provider<T> {
		T get();
	}

	public CounterMeasureFactory(WizardBox box) {
		// Map.of is immutable, so the mapping is fixed at construction.
		this.map = Map.of(
				ActuationType.operation,
				() -> new ConsulActuationDispatcher(box),
				ActuationType.workorder,
				() -> new OrderActuationDispatcher(box)
		);
	}

	public Actuation get(ActuationType type) {
		// getOrDefault builds the fallback provider on each call, but it logs "Dispatcher not
		// found" only when its get() runs, which happens only when the type has no entry.
		return map.getOrDefault(type, nullDispatcher(type)).get();
	}

	private static Provider<Actuation> nullDispatcher(ActuationType type) {
		return () -> {
			Logger.error("Dispatcher not found: " + type);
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
