/*
 * Handles monitoring Status events by finding the event's observable in the master datamart and
 * taking every incident rule that matches its target and model and lists the Status event among
 * its triggers. Each rule's condition is evaluated against a context built from the observable and
 * the status fields. A true condition publishes an Incident and an incident Status, unless that
 * rule is already On in the observable's incident reel. Otherwise the dismiss condition, when it
 * holds, publishes finished events for the open incidents and a Status without that rule; each
 * publication runs on its own new thread.
 */
package io.mitenix.cosmos.wizard.box.subscribers;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.sqlpredicate.context.EvaluationContext;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.entities.IncidentRule;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.datahub.messages.monitoring.Incident;
import io.mitenix.cosmos.datahub.messages.monitoring.Status;
import io.mitenix.cosmos.wizard.box.EvaluationContextProvider;
import io.mitenix.cosmos.wizard.box.WizardBox;
import io.mitenix.sumus.chronos.Shot;
import io.mitenix.sumus.chronos.State;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StatusSubscriber extends IncidentGenerator implements BiConsumer<Status, String> {

    private final WizardBox box;

    public StatusSubscriber(WizardBox box) {
        this.box = box;
    }

    @Override
    public void accept(Status event, String topic) {
        // Status events for observables unknown to the master are dropped without any output.
        Observable observable = box.master().observable(event.observable());
        if (observable == null) return;
        // Rules with a null trigger collection are skipped, as are rules whose triggers do not
        // contain the exact text onEvent('monitoring.Status').
        box.master().incidentRules()
                .filter(i -> checkTarget(i, observable) && checkModel(i, observable))
                .filter(i -> i.triggers() != null && i.triggers().contains("onEvent('monitoring.Status')"))
                .forEach(i -> processRule(event, observable, i));
    }

    private void processRule(Status status, Observable observable, IncidentRule rule) {
        // A fresh empty set is passed on every call, so no set is shared between rules or events.
        EvaluationContext evaluationContext = EvaluationContextProvider.evaluationContextOf(observable, box.master(), extraProperties(status, observable), new HashSet<>());
        Predicate<EvaluationContext> incidentCondition = parse(rule.condition());
        // A null predicate counts as a false condition, so the rule falls through to the dismiss
        // path.
        if (incidentCondition != null && incidentCondition.test(evaluationContext))
            tryPublishIncident(status, observable, rule);
        else
            tryDismiss(observable, rule, evaluationContext);
    }


    private void tryPublishIncident(Status status, Observable observable, IncidentRule rule) {
        // The reel snapshot is taken before the thread starts, and the published Status reuses it.
        Map<String, Shot> states = currentIncidents(observable);
        // An incident that is already On is not published twice; an Off or absent shot lets it
        // publish again.
        if (states.containsKey(rule.id()) && states.get(rule.id()).state == State.On) return;
        new Thread(() -> {
            // The status signals become the description, e.g. [temp, fan] gives "temp; fan", and
            // null signals give "".
            Incident incident = incident(observable, rule, Set.of("status"), status.signals() != null ? String.join("; ", status.signals()) : "");
            box.terminal().publish(incident);
            box.terminal().publish(status(observable, incident, states));
            Logger.debug("Detected incident from status: " + observable.id());
        }).start();
    }

    private void tryDismiss(Observable observable, IncidentRule rule, EvaluationContext evaluationContext) {
        Predicate<EvaluationContext> dismissCondition = parse(rule.dismissCondition());
        // A rule with no parseable dismiss condition is never dismissed from here.
        if (dismissCondition == null || !dismissCondition.test(evaluationContext)) return;
        Map<String, Shot> states = currentIncidents(observable);
        List<String> incidentIds = new ArrayList<>(idsOf(observable, rule.id()));
        // If the reel holds a shot for the rule, even an Off one, a Status is still published when
        // no incident ids are open.
        if (incidentIds.isEmpty() && !states.containsKey(rule.id())) return;
        new Thread(() -> {
            incidentIds.forEach(i -> box.terminal().publish(incidentFinished(observable, rule, i)));
            box.terminal().publish(status(observable, rule.id(), states));
            Logger.debug("Finished incident from status of: " + observable.id());
        }).start();
    }

    private List<String> idsOf(Observable observable, String code) {
        List<String> incidents = box.datamart().currentIncidentOf(observable.id(), code);
        // A null answer from the datamart becomes an empty list, so callers can iterate without
        // checks.
        return incidents == null ? List.of() : incidents;
    }

    private Status status(Observable o, String incident, Map<String, Shot> states) {
        // Lists every On signal in the incident reel except the dismissed rule id, e.g. {cpu, disk}
        // dismissing "cpu" gives [disk].
        return new Status("wizard").observable(o.id()).group("incident").signals(on(states).filter(k -> !k.equals(incident)).toList());
    }

    private Status status(Observable o, Incident incident, Map<String, Shot> current) {
        // The new incident name comes first, then other On signals, deduplicated, e.g. "heat" with
        // On {heat, disk} gives [heat, disk].
        return new Status("wizard").observable(o.id()).group("incident").signals(Stream.concat(Stream.of(incident.name()), on(current)).distinct().toList());
    }

    private static Stream<String> on(Map<String, Shot> states) {
        // Shots that are not On are left out of the published signal list.
        return states.entrySet().stream().filter(e -> e.getValue().state == State.On).map(Map.Entry::getKey);
    }

    private Map<String, Object> extraProperties(Status status, Observable o) {
        // Map.of throws NullPointerException on null values, so a missing group, model target or
        // container falls back to "".
        return Map.of("group", status.group() != null ? status.group() : "",
        "observable", status.observable(),
                "signals", status.signals(),
                "model", o.model() != null && o.model().target() != null ? o.model().target() : "",
                "container", o.container() != null ? o.container().id() : "",
                "container.model", o.container() != null && o.container().model() != null && o.container().model().target() != null ? o.container().model().target() : "");
    }

    private Map<String, Shot> currentIncidents(Observable observable) {
        try {
            // Collectors.toMap throws IllegalStateException if two shots carry the same signal
            // name.
            return box.master().statusReel(observable).lastShots("incident").stream().collect(Collectors.toMap(s -> s.signal, s -> s));
        } catch (MasterDatamart.ReelNotAvailableException e) {
            // An observable with no reel yet counts as having no current incidents.
            return Map.of();
        }
    }

}
