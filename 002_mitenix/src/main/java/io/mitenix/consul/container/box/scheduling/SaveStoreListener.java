/*
 * Quartz job that takes the ContainerBox stored under "box" in the merged job data map and runs a
 * new SaveStoreAction against it.
 */
package io.mitenix.consul.container.box.scheduling;

import io.mitenix.alexandria.scheduler.ScheduledTrigger;
import io.mitenix.consul.container.box.ContainerBox;
import io.mitenix.consul.container.box.actions.SaveStoreAction;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SaveStoreListener implements ScheduledTrigger {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // The cast expects the scheduler to have put a ContainerBox under "box"; any other type
        // there throws ClassCastException.
        ContainerBox box = (ContainerBox) context.getMergedJobDataMap().get("box");
        SaveStoreAction action = new SaveStoreAction();
        action.box = box;
        action.execute();
    }

}
