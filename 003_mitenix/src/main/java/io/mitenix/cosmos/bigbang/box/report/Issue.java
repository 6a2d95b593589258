package io.mitenix.cosmos.bigbang.box.report;

import java.io.File;

/**
 * One problem found by a check: its level, title, message and the file it was found in.
 */
public class Issue {
	public enum Level {Error, Warning}

	private final Level level;
	private final String title;
	private final String message;
	/**
	 * This is set after creation through source(File) and stays null if that is never called.
	 */
	private File source;

	/**
	 * Issues are created only through error and warning, so the level is always one of the two.
	 */
	private Issue(Level level, String title, String message) {
		this.level = level;
		this.title = title;
		this.message = message;
	}

	public static Issue error(String title, String message) {
		return new Issue(Level.Error, title, message);
	}

	public static Issue warning(String title, String message) {
		return new Issue(Level.Warning, title, message);
	}

	/**
	 * This returns the same issue so the source can be chained onto error(...) or warning(...).
	 */
	public Issue source(File source) {
		this.source = source;
		return this;
	}

	public Level level() {
		return level;
	}

	public String title() {
		return title;
	}

	public String message() {
		return message;
	}

	public File source() {
		return source;
	}
}
