package io.mitenix.cosmos.wizard.box;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.AlexandriaScheduler;
import io.mitenix.alexandria.scheduler.ScheduledTrigger;
import io.mitenix.cosmos.wizard.box.scheduling.AnalysisEventsGenerationListener;
import io.mitenix.cosmos.wizard.box.scheduling.AnalyzeListener;
import io.mitenix.cosmos.wizard.box.scheduling.IndicatorGenerationListener;

import java.io.File;
import java.util.Set;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;

/**
 * Schedules the Wizard's periodic jobs, each with the box in its job data, and starts the
 * scheduler. Analysis runs every minute, as AnalyzeAction picks the rules due by their each(n,
 * unit) trigger itself.
 */
public class Sentinels {

	public static void init(AlexandriaScheduler scheduler, File home, WizardBox box) {
		try {
			// Quartz cron expressions start with seconds. This one fires every minute at second 0.
			schedule(scheduler, box, AnalyzeListener.class, "0 * * * * ?");
			// Every five minutes at second 30, so it is offset from the analysis run that starts
			// at second 0.
			schedule(scheduler, box, AnalysisEventsGenerationListener.class, "30 0/5 * * * ?");
			// Hourly, on the hour.
			schedule(scheduler, box, IndicatorGenerationListener.class, "0 0 * * * ?");
			scheduler.start();
		} catch (SchedulerException e) {
			// Any failure skips scheduler.start, so no job runs, not even those already scheduled.
			Logger.error(e);
		}
	}

	private static void schedule(AlexandriaScheduler scheduler, WizardBox box, Class<? extends ScheduledTrigger> listener, String cron) throws SchedulerException {
		// The job and its trigger are both named after the listener. Replace is true, so calling
		// init again replaces them instead of failing on a duplicate.
		JobDetail job = JobBuilder.newJob(listener).withIdentity(listener.getSimpleName()).build();
		job.getJobDataMap().put("box", box);
		scheduler.scheduleJob(job, Set.of(TriggerBuilder.newTrigger().withIdentity(listener.getSimpleName()).withSchedule(CronScheduleBuilder.cronSchedule(cron)).build()), true);
	}
}
