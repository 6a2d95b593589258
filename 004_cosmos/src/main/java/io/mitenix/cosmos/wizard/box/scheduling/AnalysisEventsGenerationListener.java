/*
 * Runs AnalysisEventsGenerationAction when the scheduler fires: reads the WizardBox stored under
 * "box" in the job's merged data map, assigns it to a new action and executes it.
 */
package io.mitenix.cosmos.wizard.box.scheduling;

import io.mitenix.alexandria.scheduler.ScheduledTrigger;
import io.mitenix.cosmos.wizard.box.WizardBox;
import io.mitenix.cosmos.wizard.box.actions.AnalysisEventsGenerationAction;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class AnalysisEventsGenerationListener implements ScheduledTrigger {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // A missing entry yields null, and a value of another type makes the cast throw
        // ClassCastException.
        WizardBox box = (WizardBox) context.getMergedJobDataMap().get("box");
        AnalysisEventsGenerationAction action = new AnalysisEventsGenerationAction();
        action.box = box;
        action.execute();
    }
}
