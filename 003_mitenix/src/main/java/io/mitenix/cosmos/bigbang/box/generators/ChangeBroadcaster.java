/*
 * Finds a local JVM running the datahub artifact through JMX and invokes its recreateDatamart
 * operation with the argument "all". It returns the operation's result as text, or an error
 * message. Each process is identified by reading its class path from the remote runtime bean and
 * deriving Maven-style coordinates from the first class path entry.
 */
package io.mitenix.cosmos.bigbang.box.generators;

import io.mitenix.alexandria.jmx.JMXClient;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.cosmos.bigbang.box.BigBangException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

public class ChangeBroadcaster {

	public String execute() {
		// Only the first JMX process that is a datahub is used; every other local process is
		// skipped, also when connecting to it or reading its class path fails.
		Collection<String> urls = JMXClient.allJMXLocalURLs().values();
		for (String url : urls) {
			boolean datahub = false;
			try (JMXClient.JMXConnection connection = new JMXClient(url).connect()) {
				Coordinates coordinates = coordinates(connection);
				if (coordinates == null || !"datahub".equals(coordinates.artifactId)) continue;
				// Once the process is known to be the datahub, a later failure ends the search
				// with its message instead of moving on to the next process.
				datahub = true;
				// A missing "Konos" object or recreateDatamart operation throws BigBangException,
				// which the catch below turns into the returned message.
				ObjectName objectName = connection.findObjectName("Konos");
				if (objectName == null) throw new BigBangException("Operation not found");
				MBeanOperationInfo op = connection.operationInfos(objectName).keySet().stream().filter(i -> i.getName().equals("recreateDatamart")).findFirst().orElse(null);
				if (op == null) throw new BigBangException("Operation not found");
				return connection.invokeOperation(objectName, op, new Object[]{"all"}).toString();
			} catch (Throwable e) {
				Logger.error(e.getMessage());
				if (datahub) return e.getMessage();
			}
		}
		return "Process not found";
	}

	private Coordinates coordinates(JMXClient.JMXConnection connection) {
		// The runtime bean is requested under the standard runtime object name taken from this
		// JVM, so the class path read belongs to the remote process.
		RuntimeMXBean bean = connection.mBean(RuntimeMXBean.class, ManagementFactory.getRuntimeMXBean().getObjectName());
		List<String> classPath = Arrays.asList(bean.getClassPath().split(File.pathSeparator));
		return coordinates(classPath);
	}

	/**
	 * The first class path entry is taken as the main artifact. Coordinates come, in this order,
	 * from: a directory name with version 1.0.0; the manifest's Package, Implementation-Title and
	 * Implementation-Version when all three are present; the first pom.properties in the jar; or
	 * the manifest title and version with an empty group.
	 */
	private static Coordinates coordinates(List<String> classpath) {
		if (classpath.isEmpty()) return null;
		File mainArtifact = new File(classpath.get(0));

		try {
			if (mainArtifact.isDirectory()) return new Coordinates("", mainArtifact.getName(), "1.0.0");

			URL url = new URL("jar:file:" + mainArtifact.getAbsolutePath() + "!/META-INF/MANIFEST.MF");
			Manifest manifest;
			try (InputStream inputStream = url.openStream()) {
				manifest = new Manifest(inputStream);
			}
			Attributes attributes = manifest.getMainAttributes();

			if (attributes.getValue("Package") != null && attributes.getValue("Implementation-Title") != null && attributes.getValue("Implementation-Version") != null)
				return new Coordinates(attributes.getValue("Package"), attributes.getValue("Implementation-Title"), attributes.getValue("Implementation-Version"));

			try (JarFile jarFile = new JarFile(mainArtifact)) {
				JarEntry jarEntry = jarFile.stream().filter(e -> e.getName().endsWith("/pom.properties")).findFirst().orElse(null);
				if (jarEntry != null) {
					PropertyResourceBundle bundle = new PropertyResourceBundle(jarFile.getInputStream(jarEntry));
					return new Coordinates(bundle.getString("groupId"), bundle.getString("artifactId"), bundle.getString("version"));
				}
			}
			return new Coordinates("", attributes.getValue("Implementation-Title"), attributes.getValue("Implementation-Version"));
		} catch (IOException e) {
			Logger.error(e.getMessage());
			// If the manifest or jar cannot be read, the file name without ".jar" is used. For
			// example, "datahub-2.1.jar" gives artifactId "datahub-2.1", which does not equal
			// "datahub".
			return new Coordinates("", mainArtifact.getName().replace(".jar", ""), "1.0.0");
		}
	}

	public record Coordinates(String groupId, String artifactId, String version) {

		public String name() {
			return groupId + ":" + artifactId;
		}
	}

}
