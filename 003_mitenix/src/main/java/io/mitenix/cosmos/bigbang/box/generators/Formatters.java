package io.mitenix.cosmos.bigbang.box.generators;

import java.io.File;

/**
 * Name conversions between universe files, YAML keys and assertion classes.
 */
public class Formatters {

	/**
	 * The class proposed by a file name, e.g. incident-rule.yaml gives incidentRule.
	 */
	public static String assertionClassOf(File file) {
		return toCamel(nameWithoutExtension(file));
	}

	public static String capitalize(String value) {
		return value.isEmpty() ? value : Character.toUpperCase(value.charAt(0)) + value.substring(1);
	}

	/**
	 * The text after the last dot, e.g. a.b.user gives user.
	 */
	public static String lastPart(String value) {
		// With no dot, lastIndexOf gives -1, so the whole value comes back. A trailing dot gives
		// an empty string.
		return value.substring(value.lastIndexOf('.') + 1);
	}

	/**
	 * Hyphenated or underscored names in camel case, e.g. dismiss-condition gives dismissCondition.
	 */
	public static String toCamel(String value) {
		String[] parts = value.split("[-_]+");
		// The first part keeps its case, so Dismiss-condition gives DismissCondition and -dismiss
		// gives Dismiss.
		StringBuilder result = new StringBuilder(parts[0]);
		for (int i = 1; i < parts.length; i++) result.append(capitalize(parts[i]));
		return result.toString();
	}

	/**
	 * The file name up to its last dot, e.g. spain.yaml gives spain.
	 */
	public static String nameWithoutExtension(File file) {
		String name = file.getName();
		// Only the last extension is cut: archive.tar.gz gives archive.tar, and .gitignore gives
		// an empty name.
		return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
	}
}
