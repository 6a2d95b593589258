/*
 * Runs as a scheduled Quartz trigger: each time the job fires it reads the BigBangBox stored under
 * the key "box" in the merged job data map and runs a new PullAndPropagateChangesAction against
 * it.
 */
package io.mitenix.cosmos.bigbang.box.scheduling;

import io.mitenix.alexandria.scheduler.ScheduledTrigger;
import io.mitenix.cosmos.bigbang.box.BigBangBox;
import io.mitenix.cosmos.bigbang.box.actions.PullAndPropagateChangesAction;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class PullAndPropagateChangesListener implements ScheduledTrigger {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		BigBangBox box = (BigBangBox) context.getMergedJobDataMap().get("box");
		PullAndPropagateChangesAction action = new PullAndPropagateChangesAction();
		action.box = box;
		action.execute();
	}
}
