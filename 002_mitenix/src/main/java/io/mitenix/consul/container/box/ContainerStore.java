package io.mitenix.consul.container.box;

import io.mitenix.alexandria.Json;
import io.mitenix.alexandria.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The container's state kept on disk as JSON: each activity's configuration and the activities
 * that are enabled, so that a restart enables them again.
 */
public class ContainerStore {
	private final File file;
	private Content content;

	public ContainerStore(File file) {
		this.file = file;
		this.content = load();
	}

	public synchronized Map<String, String> activityParams(String activity) {
		return new HashMap<>(content.configurations.getOrDefault(activity, Map.of()));
	}

	public synchronized void activityParams(String activity, Map<String, String> params) {
		if (params == null) content.configurations.remove(activity);
		else content.configurations.put(activity, new HashMap<>(params));
	}

	public synchronized Set<String> enabledActivities() {
		return new LinkedHashSet<>(content.enabled);
	}

	public synchronized void enabled(String activity, boolean enabled) {
		if (enabled) content.enabled.add(activity);
		else content.enabled.remove(activity);
	}

	public synchronized void save() {
		try {
			file.getAbsoluteFile().getParentFile().mkdirs();
			Files.writeString(file.toPath(), Json.toJson(content));
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	private Content load() {
		try {
			return file.exists() ? Json.fromJson(Files.readString(file.toPath()), Content.class) : new Content();
		} catch (IOException e) {
			Logger.error(e);
			return new Content();
		}
	}

	private static class Content {
		private Map<String, Map<String, String>> configurations = new HashMap<>();
		private Set<String> enabled = new LinkedHashSet<>();
	}
}
