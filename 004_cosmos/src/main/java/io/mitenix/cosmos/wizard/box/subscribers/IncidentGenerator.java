/*
 * Shared helpers for incident producers: they match a rule to an observable by target name and
 * model, build Incident and IncidentFinished messages created with "wizard", and parse rule
 * conditions into predicates.
 */
package io.mitenix.cosmos.wizard.box.subscribers;

import io.mitenix.alexandria.Scale;
import io.mitenix.alexandria.Timetag;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.sqlpredicate.SqlPredicate;
import io.mitenix.alexandria.sqlpredicate.context.EvaluationContext;
import io.mitenix.alexandria.sqlpredicate.parser.InvalidExpressionException;
import io.mitenix.cosmos.datahub.datamarts.master.entities.IncidentRule;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.datahub.messages.monitoring.Incident;
import io.mitenix.cosmos.datahub.messages.monitoring.IncidentFinished;
import io.mitenix.cosmos.wizard.box.EvaluationContextProvider;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Set;
import java.util.function.Predicate;

public class IncidentGenerator {

    protected boolean checkModel(IncidentRule i, Observable observable) {
        // A rule with no model matches any observable; otherwise the observable's model id must
        // equal the rule model or extend it after a dot, so rule model "m" matches "m" and "m.x"
        // but not "mx".
        return i.model() == null || (observable.model() != null && (i.model().equals(observable.model().id()) || observable.model().id().startsWith(i.model() + ".")));
    }

    protected static boolean checkTarget(IncidentRule i, Observable observable) {
        // Matches the rule target against the definition's full name, ignoring case.
        return i.target().equalsIgnoreCase(observable.getDefinition().fullName());
    }

    /**
     * The rule level is mapped to Incident.Level by name; a name missing there makes valueOf
     * throw.
     */
    protected Incident incident(Observable observable, IncidentRule rule, Set<String> variables, String extraInfo) {
        // The id joins the observable id, the rule id, and the minute timetag followed by the
        // current second, so two incidents for the same pair within one second share an id.
        return new Incident("wizard")
                .id(String.join("~", observable.id(), rule.id(), Timetag.now(Scale.Minute).toString() + LocalDateTime.now().getSecond()))
                .name(rule.id())
                .observable(observable.id())
                .variables(new ArrayList<>(variables))
                .description(rule.description())
                .extraInfo(extraInfo)
                .level(Incident.Level.valueOf(rule.level().name()));
    }

    protected Incident incident(Observable observable, EvaluationContextProvider.EntityContext<IncidentRule> ruleContext, Set<String> variables) {
        // Works like the other builder, but takes the rule from the context and sets no extra
        // info.
        return new Incident("wizard")
                .id(String.join("~", observable.id(), ruleContext.entity().id(), Timetag.now(Scale.Minute).toString() + LocalDateTime.now().getSecond()))
                .name(ruleContext.entity().id())
                .observable(observable.id())
                .variables(new ArrayList<>(variables))
                .description(ruleContext.entity().description())
                .level(Incident.Level.valueOf(ruleContext.entity().level().name()));
    }

    protected IncidentFinished incidentFinished(Observable observable, IncidentRule rule, String incidentId) {
        return new IncidentFinished("wizard")
                .id(incidentId)
                .observable(observable.id())
                .name(rule.id());
    }

    protected Predicate<EvaluationContext> parse(String condition) {
        try {
            // Returns null after logging when the expression is invalid, so callers must check for
            // null.
            return SqlPredicate.parse(condition);
        } catch (InvalidExpressionException e) {
            Logger.error(e);
            return null;
        }
    }
}
