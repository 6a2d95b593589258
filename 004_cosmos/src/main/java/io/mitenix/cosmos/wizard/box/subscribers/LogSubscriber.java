/*
 * Raises incidents from log events. It reads the log text and finds the application named by the
 * event. For each incident rule that targets that application, matches its model or its
 * container's model, and has a monitoring.Log trigger, it tests the rule condition with the log
 * bound as "log". A match publishes an incident carrying the log as extra info, on a new thread.
 */
package io.mitenix.cosmos.wizard.box.subscribers;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.sqlpredicate.context.EvaluationContext;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Application;
import io.mitenix.cosmos.datahub.datamarts.master.entities.IncidentRule;
import io.mitenix.cosmos.datahub.resources.monitoring.Log;
import io.mitenix.cosmos.wizard.box.EvaluationContextProvider;
import io.mitenix.cosmos.wizard.box.WizardBox;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

public class LogSubscriber extends IncidentGenerator implements BiConsumer<Log, String> {

    private final WizardBox box;

    public LogSubscriber(WizardBox box) {
        this.box = box;
    }

    @Override
    public void accept(Log event, String topic) {
        try {
            String log = event.resource().readAsString();

            // A null log text or an unknown application ends handling without logging anything.
            if (log == null) return;

            Application observable = box.master().application(event.ss());
            if (observable == null) return;
            box.master().incidentRules()
                    .filter(i -> checkTarget(i, observable) && i.triggers() != null && (checkModel(i, observable) || checkModel(i, observable.container())))
                    .filter(i -> i.triggers() != null && i.triggers().contains("onEvent('monitoring.Log')"))
                    .forEach(i -> processRule(log, observable, i));
        } catch (IOException e) {
            // Read failures are logged and the event is dropped.
            Logger.error(e);
        }
    }


    private void processRule(String log, Application application, IncidentRule i) {
        Predicate<EvaluationContext> predicate = parse(i.condition());
        if (predicate == null) return;
        // Conditions are parsed again for every log event; rules whose condition does not parse
        // are skipped.
        if (predicate.test(EvaluationContextProvider.evaluationContextOf(application, box.master(), Map.of("log", log), new HashSet<>())))
            new Thread(() -> {
                box.terminal().publish(incident(application, i, Set.of("Log"), log));
                Logger.info("Detected incident of log: " + application.id());
            }).start();
    }
}
