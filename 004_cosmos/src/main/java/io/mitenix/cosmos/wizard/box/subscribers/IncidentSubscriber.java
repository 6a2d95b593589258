/*
 * Reacts to a new incident by choosing at most one countermeasure and starting it through the
 * agenda. Countermeasure conditions are parsed once, in the constructor. For each event, the
 * observable's status-reel signals plus the incident name form the evaluation context, and the
 * matching countermeasure with the smallest id is chosen. If the agenda has no entry yet for that
 * observable and countermeasure, one is created with its first actuation and run on a new thread.
 */
package io.mitenix.cosmos.wizard.box.subscribers;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.sqlpredicate.SqlPredicate;
import io.mitenix.alexandria.sqlpredicate.context.EvaluationContext;
import io.mitenix.alexandria.sqlpredicate.parser.InvalidExpressionException;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.datahub.messages.monitoring.Incident;
import io.mitenix.cosmos.wizard.box.EvaluationContextProvider;
import io.mitenix.cosmos.wizard.box.WizardBox;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

public class IncidentSubscriber implements BiConsumer<Incident, String> {

    private final WizardBox box;
    private final List<EvaluationContextProvider.EntityContext<Countermeasure>> counterMeasureEvaluators;

    public IncidentSubscriber(WizardBox box) {
        this.box = box;
        // The list is built once, so countermeasures added to the master later are not seen by
        // this instance.
        this.counterMeasureEvaluators = countermeasureContexts();
    }

    @Override
    public void accept(Incident event, String topic) {
        Observable observable = box.master().observable(event.observable());
        if (observable == null) {
            Logger.error("Observable not found: " + event.observable());
            return;
        }
        box.datamart().mount(event);
        Countermeasure cm = findCountermeasure(observable, event);
        // When nothing matches, or the matching countermeasure has no actuations, nothing is
        // scheduled.
        if (cm == null || cm.actuationList().isEmpty()) return;
        // An existing agenda entry for this observable and countermeasure prevents a second one
        // from being created.
        if (!scheduledCountermeasure(observable, cm).isEmpty()) return;
        createCounterMeasureFuture(observable, cm);
        // Re-reads the agenda after saving and runs the first entry for the pair off the
        // subscriber thread.
        new Thread(() -> box.agenda().countermeasure()
                .run(scheduledCountermeasure(observable, cm)
                        .get(0))).start();
    }

    private void createCounterMeasureFuture(Observable observable, Countermeasure cm) {
        box.agenda().create().countermeasure(observable.id(), cm.id(), cm.actuationList().get(0).id(), 0, null).save();
    }

    private Set<String> currentIncidents(Incident event, Observable observable) {
        try {
            Set<String> signals = new HashSet<>(box.master().statusReel(observable.id()).signals());
            // Copies the reel signals into a mutable set so that the incoming incident's name can
            // be added.
            signals.add(event.name());
            return signals;
        } catch (MasterDatamart.ReelNotAvailableException e) {
            Logger.error(e);
            // Without a status reel, the context holds only this incident's name.
            return Set.of(event.name());
        }
    }

    private List<io.mitenix.cosmos.wizard.box.agenda.Countermeasure> scheduledCountermeasure(Observable observable, Countermeasure cm) {
        return box.agenda().countermeasure().all(o -> o.equals(observable.id()),
                i -> i.equals(cm.id()),
                a -> true,
                t -> true,
                s -> true);
    }

    private Countermeasure findCountermeasure(Observable observable, Incident event) {
        EvaluationContext evaluationContext = EvaluationContextProvider.evaluationContextForCountermeasures(observable, currentIncidents(event, observable));
        EvaluationContextProvider.EntityContext<Countermeasure> selected = counterMeasureEvaluators.stream().
                filter(c -> c.contextPredicate().test(evaluationContext)).min(Comparator.comparing(e -> e.entity().id())).orElse(null);
        return selected == null ? null : selected.entity();
    }

    private List<EvaluationContextProvider.EntityContext<Countermeasure>> countermeasureContexts() {
        return box.master().countermeasures().
                map((c -> new EvaluationContextProvider.EntityContext<>(c, parse(c.condition())))).
                filter(context -> Objects.nonNull(context.contextPredicate())).toList();
    }

    /**
     * Package-visible so that IncidentFinishedSubscriber can reuse the same parsing.
     */
    static Predicate<EvaluationContext> parse(String condition) {
        try {
            return SqlPredicate.parse(condition);
        } catch (InvalidExpressionException e) {
            Logger.error(e);
            return null;
        }
    }

}
