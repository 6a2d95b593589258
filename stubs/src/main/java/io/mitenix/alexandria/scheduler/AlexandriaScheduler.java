// Stand-in for the alexandria framework's AlexandriaScheduler: one in-memory Quartz scheduler per box.
package io.mitenix.alexandria.scheduler;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class AlexandriaScheduler {
	private final Scheduler scheduler;

	public AlexandriaScheduler() {
		Properties properties = new Properties();
		properties.setProperty("org.quartz.scheduler.instanceName", "alexandria-" + UUID.randomUUID());
		properties.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
		properties.setProperty("org.quartz.threadPool.threadCount", "4");
		properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		try {
			scheduler = new StdSchedulerFactory(properties).getScheduler();
		} catch (SchedulerException e) {
			throw new IllegalStateException(e);
		}
	}

	public void scheduleJob(JobDetail job, Set<? extends Trigger> triggers, boolean replace) throws SchedulerException {
		scheduler.scheduleJob(job, triggers, replace);
	}

	public void start() throws SchedulerException {
		scheduler.start();
	}

	public void shutdown() throws SchedulerException {
		scheduler.shutdown();
	}
}
