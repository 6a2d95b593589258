// Stand-in for the alexandria framework's ScheduledTrigger: a Quartz job run by the AlexandriaScheduler.
package io.mitenix.alexandria.scheduler;

import org.quartz.Job;

public interface ScheduledTrigger extends Job {
}
