/*
 * Evaluates time-triggered incident rules against each observable that is not an Observer. It
 * publishes Incident events for newly met conditions and an incident-group Status whenever the set
 * of active incident signals changes. When an observable already has active incidents, it also
 * checks each rule's dismiss condition and queues IncidentFinished events on the box's publishing
 * thread. Rules are picked only when their "each" trigger matches the current clock. Everything
 * runs under the monitor shared with AnalysisEventsGenerationAction.
 */
package io.mitenix.cosmos.wizard.box.actions;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.sqlpredicate.context.EvaluationContext;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.entities.IncidentRule;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observer;
import io.mitenix.cosmos.datahub.messages.monitoring.Incident;
import io.mitenix.cosmos.datahub.messages.monitoring.IncidentFinished;
import io.mitenix.cosmos.datahub.messages.monitoring.Status;
import io.mitenix.cosmos.wizard.box.EvaluationContextProvider;
import io.mitenix.cosmos.wizard.box.WizardBox;
import io.mitenix.cosmos.wizard.box.subscribers.IncidentGenerator;
import io.mitenix.sumus.chronos.Period;
import io.mitenix.sumus.chronos.Shot;
import io.mitenix.sumus.chronos.State;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AnalyzeAction extends IncidentGenerator {
	/**
	 * Names the status group that current incidents are read from and that new Status events are
	 * published to.
	 */
	public static final String INCIDENT_GROUP = "incident";

	public WizardBox box;

	public AnalyzeAction() {

	}

	public AnalyzeAction(WizardBox box) {
		this.box = box;
	}

	public void execute() {
		synchronized (AnalysisEventsGenerationAction.monitor) {
			// Both lists come from the same triggered rules, one parsed from condition and one
			// from dismissCondition; rules whose parse yields null drop out of that list.
			List<EvaluationContextProvider.EntityContext<IncidentRule>> incidentRules = incidentRulesContexts();
			List<EvaluationContextProvider.EntityContext<IncidentRule>> dismissRules = dismissRulesContexts();
			if (incidentRules.isEmpty() && dismissRules.isEmpty()) return;
			Logger.info("Analyzing incidents...");
			// Atomic because the count is updated from inside the forEach lambda.
			AtomicInteger count = new AtomicInteger(0);
			box.master().observables().filter(o -> !(o instanceof Observer))
					.forEach(o -> {
						// Incident rules are narrowed per observable, but every dismiss rule is
						// checked.
						processObservable(candidateRules(incidentRules, o).toList(), dismissRules, count, o);
					});
			Logger.info("Published " + count + " new incidents");
		}
	}

	private void processObservable(List<EvaluationContextProvider.EntityContext<IncidentRule>> incidentRules,
							   List<EvaluationContextProvider.EntityContext<IncidentRule>> dismissConditions, AtomicInteger count,
							   Observable o) {
		// A failure for one observable is logged and the loop goes on to the next.
		try {
			MasterDatamart.ReelNode reelNode = box.master().statusReel(o);
			// Only signals whose last shot is On count as active, keyed by signal; an unavailable
			// reel means none.
			Map<String, Shot> currentIncidentCodes = currentIncidents(reelNode);
			List<Incident> incidentsDetected = detect(incidentRules, o);
			// Dismiss conditions are only evaluated when at least one incident is active.
			if (!currentIncidentCodes.isEmpty()) detectFinished(dismissConditions, o);
			// The codes passed are those of this observable's candidate rules, not of all rules.
			int incidentsPublished = publish(o, incidentsDetected, currentIncidentCodes.keySet(), codesOf(incidentRules));
			count.accumulateAndGet(incidentsPublished, Integer::sum);
		} catch (Throwable e) {
			Logger.error(e);
		}
	}

	private void detectFinished(List<EvaluationContextProvider.EntityContext<IncidentRule>> dismissConditions, Observable o) {
		IncidentFinished[] finished = detectFinished(o, dismissConditions);
		// Finished events go through the single-thread executor, while new incidents and statuses
		// are published on the calling thread.
		if (finished.length != 0) box.eventPublisher().submit(() -> box.terminal().publish(finished));
	}

	private IncidentFinished[] detectFinished(Observable o, List<EvaluationContextProvider.EntityContext<IncidentRule>> dismissConditions) {
		List<IncidentFinished> events = new ArrayList<>();
		// A fresh context whose tracked names are discarded.
		EvaluationContext context = EvaluationContextProvider.evaluationContextOf(o, box.master(), Map.of(), new HashSet<>());
		for (EvaluationContextProvider.EntityContext<IncidentRule> dismissCondition : dismissConditions) {
			// A met dismiss rule yields one IncidentFinished per current incident id that the
			// Datamart holds for that rule's code.
			if (dismissCondition == null || !dismissCondition.contextPredicate().test(context)) continue;
			List<String> incidentIds = new ArrayList<>(idsOf(o, dismissCondition.entity().id()));
			events.addAll(incidentIds.stream().map(i -> incidentFinished(o, dismissCondition.entity(), i)).toList());
		}
		return events.toArray(IncidentFinished[]::new);
	}

	private List<Incident> detect(List<EvaluationContextProvider.EntityContext<IncidentRule>> incidentRules, Observable o) {
		Set<String> requestedVariables = new HashSet<>();
		// The same set is handed to the context, which fills it on every property read.
		return detect(incidentRules, o, requestedVariables, EvaluationContextProvider.evaluationContextOf(o, box.master(), Map.of(), requestedVariables));
	}

	private Map<String, Shot> currentIncidents(MasterDatamart.ReelNode reelNode) {
		try {
			return reelNode.lastShots(INCIDENT_GROUP).stream().filter(s -> s.state == State.On).collect(Collectors.toMap(s -> s.signal, s -> s));
		} catch (MasterDatamart.ReelNotAvailableException e) {
			return Map.of();
		}
	}

	private List<String> idsOf(Observable observable, String code) {
		List<String> incidents = box.datamart().currentIncidentOf(observable.id(), code);
		return incidents == null ? List.of() : incidents;
	}

	private List<Incident> detect(List<EvaluationContextProvider.EntityContext<IncidentRule>> incidentRules,
								  Observable o,
								  Set<String> requestedVariables, EvaluationContext evaluationContext) {
		return incidentRules.stream().filter(ic -> {
			// Cleared before each test, so afterwards the set holds only the names this rule read.
			// This holds because the sequential stream passes each rule through filter and then
			// map before the next rule.
			requestedVariables.clear();
			return ic.contextPredicate().test(evaluationContext);
		}).map(ic -> incident(o, ic, requestedVariables)).toList();
	}

	private Stream<EvaluationContextProvider.EntityContext<IncidentRule>> candidateRules(List<EvaluationContextProvider.EntityContext<IncidentRule>> incidentRules, Observable o) {
		// A rule with a target only applies to observables whose model target matches; one with a
		// model also needs the observable's model to be that model or one below it (checkModel).
		return incidentRules.stream().filter(ic -> ic.entity().target() == null || o.model() != null && ic.entity().target().equals(o.model().target()))
				.filter(ic -> checkModel(ic.entity(), o));
	}

	private int publish(Observable o, List<Incident> incidentsDetected, Set<String> currentIncidents, List<String> incidentRules) {
		// Only detected incidents that are not already On are published.
		List<Incident> newIncidents = incidentsDetected.stream().filter(i -> !currentIncidents.contains(i.name())).toList();
		newIncidents.forEach(i -> box.terminal().publish(i));
		Set<String> signals = incidentsDetected.stream().map(Incident::name).collect(Collectors.toSet());
		// Active codes that no candidate rule covers are kept. With active {A, X}, candidates {A,
		// B} and detected {B}, the new set is {B, X}.
		signals.addAll(currentIncidents.stream().filter(c -> !incidentRules.contains(c)).toList());
		// A Status is sent only when the new set differs from the active one; in the example {B,
		// X} ≠ {A, X}, so A is dropped.
		if (!currentIncidents.containsAll(signals) || currentIncidents.size() != signals.size())
			box.terminal().publish(statusOf(o, new ArrayList<>(signals)));
		// Counts only newly published incidents, not status changes.
		return newIncidents.size();
	}

	private List<EvaluationContextProvider.EntityContext<IncidentRule>> incidentRulesContexts() {
		return box.master().incidentRules().filter(i -> shouldBeTriggered(i.triggers()))
				.map(i -> new EvaluationContextProvider.EntityContext<>(i, parse(i.condition())))
				.filter(o -> Objects.nonNull(o.contextPredicate())).toList();
	}

	private List<EvaluationContextProvider.EntityContext<IncidentRule>> dismissRulesContexts() {
		return box.master().incidentRules().filter(i -> shouldBeTriggered(i.triggers()))
				.map(i -> new EvaluationContextProvider.EntityContext<>(i, parse(i.dismissCondition())))
				.filter(o -> Objects.nonNull(o.contextPredicate())).toList();
	}

	private boolean shouldBeTriggered(List<String> triggers) {
		// Truncated to whole seconds, so only the clock field for the trigger's unit matters.
		LocalDateTime ts = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
		// Only the first trigger starting with "each" is used; without one, the rule is never run.
		Period each = triggers.stream().filter(t -> t.toLowerCase().startsWith("each")).map(t -> t.replace(" ", "")).map(t -> Period.each(amount(t), unit(t))).findFirst().orElse(null);
		if (each == null) return false;
		int time = switch (each.unit) {
			case SECONDS -> ts.getSecond();
			case MINUTES -> ts.getMinute();
			case HOURS -> ts.getHour();
			case DAYS -> ts.getDayOfMonth();
			default -> -1;
		};
		// Fires when the unit's clock field is a multiple of the amount. For each(15,minutes) this
		// is true at minute 30 and false at minute 40. Days use the day of the month, and other
		// units never fire.
		return time != -1 && time % each.amount == 0;
	}

	private ChronoUnit unit(String t) {
		// Takes the text after the comma up to the final character and strips quotes. With spaces
		// already removed, "each(15,'minutes')" gives MINUTES.
		String unit = t.substring(t.indexOf(",") + 1, t.length() - 1).replace("'", "");
		return ChronoUnit.valueOf(unit.trim().toUpperCase());
	}

	private int amount(String t) {
		// The text between "(" and the comma, for example 15.
		return Integer.parseInt(t.substring(t.indexOf("(") + 1, t.indexOf(",")).trim());
	}

	private Status statusOf(Observable o, List<String> incidents) {
		// Carries the full list of signals that should be active, not just the changes.
		return new Status("wizard").observable(o.id()).group(INCIDENT_GROUP).signals(incidents);
	}

	private static List<String> codesOf(List<EvaluationContextProvider.EntityContext<IncidentRule>> incidentRules) {
		return incidentRules.stream().map(r -> r.entity().id()).toList();
	}
}
