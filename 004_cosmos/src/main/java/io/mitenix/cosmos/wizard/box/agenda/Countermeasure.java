/*
 * Executes one actuation of a countermeasure defined in the master datamart and, when it fails,
 * schedules a retry or the next actuation on the agenda. Both hooks resolve the countermeasure by
 * id and pick the actuation whose id matches. They then get a dispatcher from
 * CounterMeasureFactory by the actuation's lower-cased target and pass it the observable and its
 * current incident signals. onRun executes on the calling thread. onTimeout does the lookups on
 * the caller and runs the execution and any rescheduling on a new thread.
 */
package io.mitenix.cosmos.wizard.box.agenda;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.wizard.box.WizardBox;
import io.mitenix.cosmos.wizard.box.countermeasures.Actuation;
import io.mitenix.cosmos.wizard.box.countermeasures.CounterMeasureFactory;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Countermeasure extends AbstractCountermeasure {

    private final WizardBox box;
    private final CounterMeasureFactory factory;

    public Countermeasure(WizardBox box) {
        this.box = box;
        this.factory = new CounterMeasureFactory(box);
    }

    @Override
    protected void onRun(String observable, String id, String actuation, Integer tries, String arguments) {
        io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure countermeasure = box.master().countermeasure(id);
        io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure.Actuation actuationDefinition = countermeasure.actuationList().stream()
                .filter(a -> a.id().equals(actuation)).findFirst().orElse(null);
        // valueOf needs the lower-cased target to equal an enum constant name, so "Operation" maps
        // to operation and an unknown target throws IllegalArgumentException.
        Actuation toExecute = factory.get(CounterMeasureFactory.ActuationType.valueOf(actuationDefinition.target().toLowerCase()));
        Observable o = box.master().observable(observable);
        // The null dispatcher returns a null Result, so a missing dispatcher makes
        // result.success() throw here.
        Actuation.Result result = toExecute.execute(actuationDefinition, o, currentIncidents(o));
        if (!result.success()) programNextActuation(observable, tries, arguments, countermeasure, actuationDefinition);
    }

    private void programNextActuation(String observable, Integer tries, String arguments, io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure countermeasure, io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure.Actuation actuationDefinition) {
        // Retries the same actuation while its configured tries exceed the attempts so far. With
        // tries() of 3, attempts numbered 0 to 3 run, and then the next actuation starts at 0.
        // Each new entry is due tryInterval seconds from now.
        if (actuationDefinition.tries() > tries)
            box.agenda().create().countermeasure(observable, countermeasure.id(), actuationDefinition.id(), tries + 1, arguments).timeout(Instant.now().plus(actuationDefinition.tryInterval(), ChronoUnit.SECONDS)).save();
        else {
            io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure.Actuation nextActuation = nextActuation(countermeasure, actuationDefinition);
            // A null result means the failed actuation was the last in the list, so nothing more
            // is scheduled.
            if (nextActuation != null)
                box.agenda().create().countermeasure(observable, countermeasure.id(), nextActuation.id(), 0, arguments).timeout(Instant.now().plus(nextActuation.tryInterval(), ChronoUnit.SECONDS)).save();
        }
    }

    @Override
    protected void onTimeout(String observable, String id, String actuation, Integer tries, String arguments) {
        io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure cm = box.master().countermeasure(id);
        io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure.Actuation actuationDefinition = cm.actuationList().stream()
                .filter(a -> a.id().equals(actuation)).findFirst().orElse(null);
        Actuation toExecute = factory.get(CounterMeasureFactory.ActuationType.valueOf(actuationDefinition.target().toLowerCase()));
        Observable o = box.master().observable(observable);
        new Thread(() -> {
            Actuation.Result result = toExecute.execute(actuationDefinition, o, currentIncidents(o));
            if (!result.success()) programNextActuation(observable, tries, arguments, cm, actuationDefinition);
        }).start();
    }

    private io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure.Actuation nextActuation(io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure cm, io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure.Actuation actuation) {
        // indexOf relies on equals. An actuation absent from the list yields -1, so the first
        // entry is returned.
        int i = cm.actuationList().indexOf(actuation);
        return i + 1 < cm.actuationList().size() ? cm.actuationList().get(i + 1) : null;
    }

    private List<String> currentIncidents(Observable observable) {
        try {
            // Collects the distinct signals of the reel's last "incident" shots through a set, so
            // duplicates collapse and the list order is unspecified. An unavailable reel gives an
            // empty list.
            return new ArrayList<>(box.master().statusReel(observable).lastShots("incident").stream().map(s -> s.signal).collect(Collectors.toSet()));
        } catch (MasterDatamart.ReelNotAvailableException e) {
            Logger.error(e);
            return List.of();
        }
    }
}
