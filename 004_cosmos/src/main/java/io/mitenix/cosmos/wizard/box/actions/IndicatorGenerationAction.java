/*
 * Regenerates aggregated indicators for four event tanks over five aggregation intervals. A first
 * pass runs the generator for every tank and interval with no grouping. A second pass repeats this
 * once per Grouper, keyed by a field of each event. Intervals run on parallel streams with a new
 * generator per call. A private monitor keeps runs of this action from overlapping, independent of
 * the monitor the other actions share.
 */
package io.mitenix.cosmos.wizard.box.actions;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.wizard.box.WizardBox;
import io.mitenix.cosmos.wizard.box.indicatorgeneration.AggregatedIndicatorsGenerator;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.IntStream;

public class IndicatorGenerationAction {

	public WizardBox box;
	private static final Object monitor = new Object();
	/**
	 * Keys are tank names; each Grouper extracts a group key from an event and gives it a prefix.
	 * IncidentFinished has no groupers, so it only gets the ungrouped pass.
	 */
	private static final Map<String, List<Grouper>> TANKS = Map.of(
			"monitoring.Incident", List.of(new Grouper(byNameFunction(), "code"), new Grouper(byLevelFunction(), "level")),
			"monitoring.IncidentFinished", List.of(),
			"actuation.OperationFinished", List.of(new Grouper(byNameFunction(), "code")),
			"actuation.OrderFinished", List.of(new Grouper(byCodeFunction(), "code"))
	);
	/**
	 * Each value is passed unchanged to the generator as its aggregation.
	 */
	private static final int[] Intervals = new int[]{1, 6, 12, 24, 24 * 7};

	public void execute() {
		synchronized (monitor) {
			List<Observable> observables = box.master().observables().toList();
			// The whole ungrouped pass finishes before any grouped generation starts.
			TANKS.keySet().forEach(t ->
					IntStream.of(Intervals).parallel().forEach(aggregation ->
							new AggregatedIndicatorsGenerator(box).generate(t, aggregation, observables)));
			TANKS.forEach((key, grouping) -> {
				IntStream.of(Intervals).parallel().forEach(aggregation -> {
					grouping.forEach(g -> new AggregatedIndicatorsGenerator(box).generate(key, aggregation, observables, g));
				});
			});
		}
	}

	/**
	 * Pairs a key extractor over an event's message with the prefix for its indicators.
	 */
	public record Grouper(Function<MessageEvent, String> function, String prefix) {
	}

	private static Function<MessageEvent, String> byNameFunction() {
		// Groups by the message's "name" field read as a string.
		return e -> e.toMessage().get("name").asString();
	}

	private static Function<MessageEvent, String> byCodeFunction() {
		return e -> e.toMessage().get("code").asString();
	}

	private static Function<MessageEvent, String> byLevelFunction() {
		return e -> e.toMessage().get("level").asString();
	}

}
