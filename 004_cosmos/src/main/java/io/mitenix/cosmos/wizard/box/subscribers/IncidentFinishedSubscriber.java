/*
 * Handles the end of an incident: it records the event in the datamart, then checks the
 * observable's started actuations. Each one whose countermeasure condition no longer holds is
 * dismissed on a separate thread, through the implementation taken from CounterMeasureFactory. The
 * countermeasure is found from the part of the actuation code before the first dot, and the
 * dismissal receives the countermeasure's actuation definition whose id equals the whole code.
 */
package io.mitenix.cosmos.wizard.box.subscribers;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.sqlpredicate.context.EvaluationContext;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.datahub.messages.monitoring.IncidentFinished;
import io.mitenix.cosmos.wizard.box.EvaluationContextProvider;
import io.mitenix.cosmos.wizard.box.WizardBox;
import io.mitenix.cosmos.wizard.box.countermeasures.CounterMeasureFactory;
import io.mitenix.cosmos.wizard.model.Actuation;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

public class IncidentFinishedSubscriber implements BiConsumer<IncidentFinished, String> {

    private final WizardBox box;
    private final CounterMeasureFactory factory;

    public IncidentFinishedSubscriber(WizardBox box) {
        this.box = box;
        this.factory = new CounterMeasureFactory(box);
    }

    @Override
    public void accept(IncidentFinished event, String topic) {
        Observable observable = box.master().observable(event.observable());
        if (observable == null) {
            Logger.error("Observable not found: " + event.observable());
            return;
        }

        // Mounting comes before the condition check, which reads the observable's current
        // incidents from the same datamart.
        box.datamart().mount(event);
        List<Actuation> actuations = box.datamart().actuationsOf(observable.id());
        if (actuations == null) return;
        actuations
                .stream()
                .filter(a -> a.state() == Actuation.State.Started)
                .filter(a -> mustDismiss(a, observable))
                .forEach(a -> {
                    // The factory key is the actuation's simple class name in lower case; a name
                    // with no matching ActuationType constant makes valueOf throw.
                    io.mitenix.cosmos.wizard.box.countermeasures.Actuation toExecute = factory.get(CounterMeasureFactory.ActuationType.valueOf(a.getClass().getSimpleName().toLowerCase()));
                    // definitionOf may pass null here when no countermeasure or matching actuation
                    // definition exists.
                    new Thread(() -> toExecute.dismiss(definitionOf(a), a.id(), observable)).start();
                });
    }

    private boolean mustDismiss(Actuation a, Observable observable) {
        Countermeasure c = counterMeasureDefinition(a);
        Predicate<EvaluationContext> condition = c == null ? null : IncidentSubscriber.parse(c.condition());
        // Without a countermeasure or a condition that parses, there is nothing to test, so the
        // actuation is kept.
        if (condition == null) return false;
        EvaluationContext evaluationContext = EvaluationContextProvider.evaluationContextForCountermeasures(observable, box.datamart().currentIncidentsOf(observable));
        // An actuation is dismissed only when its countermeasure condition tests false in the
        // current context.
        return !new EvaluationContextProvider.EntityContext<>(c, condition).contextPredicate().test(evaluationContext);
    }

    private Countermeasure.Actuation definitionOf(Actuation actuation) {
        Countermeasure countermeasure = counterMeasureDefinition(actuation);
        if (countermeasure == null) return null;
        // Compares against the full code: for code "c1.a1" the countermeasure is "c1", but the
        // actuation id must be "c1.a1".
        return countermeasure.actuationList().stream().filter(a -> a.id().equals(actuation.code())).findFirst().orElse(null);
    }

    private Countermeasure counterMeasureDefinition(Actuation a) {
        // Splits on a literal dot; a code without a dot is used whole as the countermeasure id.
        String[] cmAndActuation = a.code().split("\\.");
        return box.master().countermeasure(cmAndActuation[0]);
    }

}
