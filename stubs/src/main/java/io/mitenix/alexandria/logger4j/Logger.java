// Stand-in for the alexandria framework's log4j setup: sends reload4j (org.apache.log4j) output to the console at WARN.
package io.mitenix.alexandria.logger4j;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

public class Logger {
	public static void init() {
		org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
		root.removeAllAppenders();
		root.addAppender(new ConsoleAppender(new PatternLayout("%d{ISO8601} %-5p %c - %m%n")));
		root.setLevel(Level.WARN);
	}
}
