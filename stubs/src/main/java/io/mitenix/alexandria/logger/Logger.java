// Stand-in for the alexandria framework's Logger: static logging calls written to java.util.logging's global logger.
package io.mitenix.alexandria.logger;

import java.util.logging.Level;

public class Logger {
	private static final java.util.logging.Logger logger = java.util.logging.Logger.getGlobal();

	public static void trace(String message) {
		logger.log(Level.FINEST, String.valueOf(message));
	}

	public static void debug(String message) {
		logger.log(Level.FINE, String.valueOf(message));
	}

	public static void info(String message) {
		logger.log(Level.INFO, String.valueOf(message));
	}

	public static void warn(String message) {
		logger.log(Level.WARNING, String.valueOf(message));
	}

	public static void error(String message) {
		logger.log(Level.SEVERE, String.valueOf(message));
	}

	public static void error(Throwable e) {
		logger.log(Level.SEVERE, e == null ? "null" : String.valueOf(e.getMessage()), e);
	}

	public static void error(String message, Throwable e) {
		logger.log(Level.SEVERE, String.valueOf(message), e);
	}
}
