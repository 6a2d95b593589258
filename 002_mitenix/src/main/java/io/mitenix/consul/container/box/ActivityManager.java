package io.mitenix.consul.container.box;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Activities are jars named group:artifact:version, kept as activities/group/artifact/version.jar
 * in the container's home. Enabling one runs it as its own Java process (java -jar, its
 * configuration as key=value arguments, output in version.log beside the jar); disabling stops it.
 */
public class ActivityManager {
	private final File directory;
	private final ContainerStore store;
	private final Map<String, Process> processes = new ConcurrentHashMap<>();

	public ActivityManager(File directory, ContainerStore store) {
		this.directory = directory;
		this.store = store;
	}

	/**
	 * Installed activities with their state: enabled (its process running), stopped (enabled, but
	 * its process has ended) or disabled.
	 */
	public Map<String, String> activities() {
		Map<String, String> activities = new TreeMap<>();
		for (File group : files(directory))
			for (File artifact : files(group))
				for (File jar : files(artifact))
					if (jar.getName().endsWith(".jar")) {
						String id = group.getName() + ":" + artifact.getName() + ":" + jar.getName().substring(0, jar.getName().length() - 4);
						activities.put(id, !enabledActivities().contains(id) ? "disabled" : running(id) ? "enabled" : "stopped");
					}
		return activities;
	}

	public Collection<String> enabledActivities() {
		return store.enabledActivities();
	}

	public void installActivity(String activity, byte[] payload) {
		try {
			File jar = jar(activity);
			jar.getParentFile().mkdirs();
			Files.write(jar.toPath(), payload);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Activity.Result enableActivity(String activity) {
		if (!jar(activity).exists()) return new Activity.Result(false, "Activity not installed: " + activity);
		if (running(activity)) return new Activity.Result(true, "Activity already enabled: " + activity);
		try {
			start(activity);
			store.enabled(activity, true);
			store.save();
			return new Activity.Result(true, "Activity enabled: " + activity);
		} catch (IOException e) {
			Logger.error(e);
			return new Activity.Result(false, e.getMessage());
		}
	}

	public Activity.Result disableActivity(String activity) {
		if (!enabledActivities().contains(activity)) return new Activity.Result(false, "Activity not enabled: " + activity);
		stop(activity);
		store.enabled(activity, false);
		store.save();
		return new Activity.Result(true, "Activity disabled: " + activity);
	}

	public Activity.Result uninstallActivity(String activity) {
		if (!jar(activity).exists()) return new Activity.Result(false, "Activity not installed: " + activity);
		if (enabledActivities().contains(activity)) return new Activity.Result(false, "Activity is enabled: " + activity);
		jar(activity).delete();
		log(activity).delete();
		store.activityParams(activity, null);
		store.save();
		return new Activity.Result(true, "Activity uninstalled: " + activity);
	}

	public void updateConfiguration(String activity, Map<String, String> params) {
		store.activityParams(activity, params);
	}

	/**
	 * Starts the activities the store holds as enabled.
	 */
	public void start() {
		for (String activity : enabledActivities()) {
			try {
				if (jar(activity).exists()) start(activity);
			} catch (IOException e) {
				Logger.error(e);
			}
		}
	}

	/**
	 * Stops every running activity; they stay enabled in the store.
	 */
	public void stop() {
		new ArrayList<>(processes.keySet()).forEach(this::stop);
	}

	private void start(String activity) throws IOException {
		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", jar(activity).getAbsolutePath()));
		store.activityParams(activity).forEach((k, v) -> command.add(k + "=" + v));
		Process process = new ProcessBuilder(command).directory(jar(activity).getParentFile())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log(activity))).start();
		processes.put(activity, process);
		Logger.info("Activity started: " + activity + " (pid " + process.pid() + ")");
	}

	private void stop(String activity) {
		Process process = processes.remove(activity);
		if (process == null) return;
		process.destroy();
		try {
			if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly();
		} catch (InterruptedException e) {
			process.destroyForcibly();
		}
	}

	private boolean running(String activity) {
		Process process = processes.get(activity);
		return process != null && process.isAlive();
	}

	private File jar(String activity) {
		String[] id = activity.split(":");
		return new File(directory, id[0] + File.separator + id[1] + File.separator + id[2] + ".jar");
	}

	private File log(String activity) {
		File jar = jar(activity);
		return new File(jar.getParentFile(), jar.getName().replace(".jar", ".log"));
	}

	private static File[] files(File directory) {
		File[] files = directory.listFiles();
		return files == null ? new File[0] : files;
	}
}
