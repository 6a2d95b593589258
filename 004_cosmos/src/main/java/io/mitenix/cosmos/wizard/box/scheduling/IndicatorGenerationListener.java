/*
 * Runs IndicatorGenerationAction when the scheduler fires, passing it the WizardBox stored under
 * "box" in the job's merged data map.
 */
package io.mitenix.cosmos.wizard.box.scheduling;

import io.mitenix.alexandria.scheduler.ScheduledTrigger;
import io.mitenix.cosmos.wizard.box.WizardBox;
import io.mitenix.cosmos.wizard.box.actions.IndicatorGenerationAction;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class IndicatorGenerationListener implements ScheduledTrigger {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        WizardBox box = (WizardBox) context.getMergedJobDataMap().get("box");
        IndicatorGenerationAction action = new IndicatorGenerationAction();
        // The box must be assigned before execute, which runs synchronously inside this job call.
        action.box = box;
        action.execute();
    }
}
