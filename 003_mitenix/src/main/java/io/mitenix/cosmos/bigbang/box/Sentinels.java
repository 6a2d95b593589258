package io.mitenix.cosmos.bigbang.box;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.AlexandriaScheduler;
import io.mitenix.cosmos.bigbang.box.scheduling.PullAndPropagateChangesListener;

import java.io.File;
import java.util.Set;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;

/**
 * Schedules the box's timed jobs and starts the scheduler.
 */
public class Sentinels {

	public static void init(AlexandriaScheduler scheduler, File home, BigBangBox box) {
		try {
			// Pulls the universe repository at start and then every five minutes.
			JobDetail job = JobBuilder.newJob(PullAndPropagateChangesListener.class).withIdentity("PullAndPropagateChanges").build();
			// The box reaches the job through its data map, under the key box.
			job.getJobDataMap().put("box", box);
			scheduler.scheduleJob(job, Set.of(TriggerBuilder.newTrigger().withIdentity("PullAndPropagateChanges").startNow()
					.withSchedule(SimpleScheduleBuilder.repeatMinutelyForever(5)).build()), true);
			scheduler.start();
		} catch (SchedulerException e) {
			// A scheduling failure is only logged. The scheduler is then not started and no
			// periodic pull runs.
			Logger.error(e);
		}
	}
}
