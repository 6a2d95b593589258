/*
 * Builds the variable lookups that SQL-predicate conditions read for one observable. Each lookup
 * answers first from the observable's own attributes, where a null value becomes the string
 * "null". It then tries a few computed names, matched case-insensitively, and finally falls back
 * to a caller-supplied source. evaluationContextOf records every name asked for into the caller's
 * set. evaluationContextForCountermeasures answers unknown names with whether they are in a given
 * incident set. Both resolve the zone from the observable's place or, failing that, from its
 * outermost container's place.
 */
package io.mitenix.cosmos.wizard.box;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.sqlpredicate.context.EvaluationContext;
import io.mitenix.alexandria.sqlpredicate.context.TrackedEvaluationContext;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Place;
import io.mitenix.ness.master.model.Concept;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class EvaluationContextProvider {
	/**
	 * Pairs an entity with its parsed condition, so callers can test that predicate against a
	 * context built here.
	 */
	public record EntityContext<T> (T entity, Predicate<EvaluationContext> contextPredicate) {}

	public static EvaluationContext evaluationContextOf(Observable o, MasterDatamart datamart, Map<String, Object> extraProperties, Set<String> requestedVariables) {
		// Attribute names are looked up before the computed names below and case-sensitively, so
		// an attribute called "model" hides the computed one. Two attributes with the same name
		// make toMap throw.
		Map<String, Object> attributes = o.attributes().stream().collect(Collectors.toMap(Concept.Attribute::name, a -> a.value().get() == null ? "null" : a.value().get()));
		return new TrackedEvaluationContext() {
			@Override
			public Object getProperty(final String name) {
				// Recorded before any lookup, so names that resolve to null are tracked too.
				requestedVariables.add(name);
				if (attributes.containsKey(name)) return attributes.get(name);
				try {
					// Lowercased, so "ZoneId" and "zoneid" both reach the zone case; the
					// extraProperties fallback still uses the name as given.
					return switch (name.toLowerCase()) {
						case "timelines" -> datamart.timelines(o.id()).toList();
						case "reel" -> datamart.reels(o.id()).findFirst().orElse(null);
						case "model" -> o.model() != null ? o.model().target() : "";
						case "zoneid" -> zoneId(o);
						case "container.model" -> o.container() != null && o.container().model() != null ? o.container().model().target() : "";
						default -> extraProperties.get(name);
					};
				} catch (Throwable e) {
					Logger.error(e);
				}
				return null;
			}

			@Override
			public void track(String variable) {
				requestedVariables.add(variable);
			}
		};
	}

	private static ZoneId zoneId(Observable o) {
		// Without a place of its own, the observable uses its root's place; root returns the
		// observable itself when it has no container. An offset of 2 gives the zone +02:00.
		Place place = o.place() != null ? o.place() : root(o).place();
		if (place == null || place.timeOffset() == null) return ZoneId.systemDefault();
		return ZoneOffset.ofHours(place.timeOffset());
	}

	public static EvaluationContext evaluationContextForCountermeasures(Observable o, Set<String> incidents) {
		Map<String, Object> attributes = o.attributes().stream()
				.collect(Collectors.toMap(Concept.Attribute::name, a -> a.value().get() == null ? "null" : a.value().get()));
		return name -> {
			if (attributes.containsKey(name)) return attributes.get(name);
			try {
				return switch (name.toLowerCase()) {
					case "zoneid" -> {
						Place place = o.place() != null ? o.place() : root(o).place();
						// As in zoneId, a place with a null timeOffset gives the system default.
						if (place == null || place.timeOffset() == null) yield ZoneId.systemDefault();
						yield ZoneOffset.ofHours(place.timeOffset());
					}
					// Unknown names become a Boolean, for example true when the name is one of the
					// given incidents; the match uses the original case.
					default -> incidents.contains(name);
				};
			} catch (Throwable e) {
				Logger.error(e);
			}
			return null;
		};
	}

	/**
	 * Follows container links upward until one has no container, returning that outermost
	 * observable.
	 */
	private static Observable root(Observable o) {
		Observable ob = o;
		while (ob.container() != null) ob = ob.container();
		return ob;
	}

}
