package io.mitenix.consul.container.box;

import io.mitenix.alexandria.core.Box;
import io.mitenix.alexandria.jms.ConnectionConfig;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.AlexandriaScheduler;
import io.mitenix.consul.container.box.actions.ObserverAssertionAction;
import io.mitenix.consul.container.box.os.local.LocalSystem;
import io.mitenix.consul.container.box.scheduling.ComputerAssertionListener;
import io.mitenix.consul.container.box.scheduling.SaveStoreListener;
import io.mitenix.consul.container.box.service.ServiceConfigurator;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.terminal.Terminal;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;

/**
 * The consul container: its terminal and request service on the datahub, the activities it runs
 * on this machine, its store, and the two scheduled listeners.
 */
public class ContainerBox extends Box {
	private final ContainerConfiguration configuration;
	private final ContainerStore store;
	private final ActivityManager activities;
	private final LocalSystem system;
	private final Activity.Context context = new Activity.Context();
	private final Terminal terminal;
	private final AlexandriaScheduler scheduler = new AlexandriaScheduler();

	public ContainerBox(String[] args) {
		this.configuration = new ContainerConfiguration(args);
		this.store = new ContainerStore(new File(configuration.home(), "container.store"));
		this.activities = new ActivityManager(new File(configuration.home(), "activities"), store);
		this.system = new LocalSystem(configuration.ispProviderToken(), configuration.ipInfoUrl());
		this.terminal = new Terminal(configuration.datahubClientId(), new ConnectionConfig(
				configuration.datahubUrl(),
				configuration.datahubUser(),
				configuration.datahubPassword(),
				configuration.datahubClientId(),
				configuration.keyStoreFile(),
				configuration.trustStoreFile(),
				configuration.keystorePassword(),
				configuration.truststorePassword()));
	}

	@Override
	public ContainerConfiguration configuration() {
		return configuration;
	}

	public ContainerStore store() {
		return store;
	}

	public ActivityManager activities() {
		return activities;
	}

	public Activity.Context context() {
		return context;
	}

	public LocalSystem system() {
		return system;
	}

	public Terminal terminal() {
		return terminal;
	}

	@Override
	public Box put(Object object) {
		return this;
	}

	@Override
	public Box start() {
		beforeStart();
		startServices();
		afterStart();
		return this;
	}

	@Override
	public void stop() {
		beforeStop();
		stopServices();
		afterStop();
	}

	@Override
	public void beforeStart() {
	}

	/**
	 * The terminal blocks until the datahub answers; then every request is registered, the
	 * enabled activities run again and the listeners are scheduled.
	 */
	@Override
	public void startServices() {
		terminal.start();
		new ServiceConfigurator(this).configure(terminal.service());
		activities.start();
		try {
			schedule(SaveStoreListener.class, 5 * 60);
			schedule(ComputerAssertionListener.class, 60 * 60);
			scheduler.start();
		} catch (SchedulerException e) {
			Logger.error(e);
		}
	}

	@Override
	public void afterStart() {
		new ObserverAssertionAction(this, context).execute();
		Logger.info("Consul container " + configuration.datahubClientId() + " started");
	}

	/**
	 * Stops the running activities, which stay enabled for the next start, and saves the store.
	 */
	@Override
	public void beforeStop() {
		activities.stop();
		store.save();
	}

	@Override
	public void stopServices() {
		try {
			scheduler.shutdown();
		} catch (SchedulerException e) {
			Logger.error(e);
		}
		terminal.stop();
	}

	@Override
	public void afterStop() {
	}

	/**
	 * The listener fires at once and then every given number of seconds; it finds this box in its
	 * job data as "box".
	 */
	private void schedule(Class<? extends Job> listener, int seconds) throws SchedulerException {
		scheduler.scheduleJob(JobBuilder.newJob(listener).withIdentity(listener.getSimpleName()).usingJobData(new JobDataMap(Map.of("box", this))).build(),
				Set.of(TriggerBuilder.newTrigger().startNow().withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(seconds)).build()), true);
	}
}
