// Stand-in for the alexandria framework's log Formatter: one line per record (time, level, message) plus the stack trace if any.
package io.mitenix.alexandria.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.LogRecord;

public class Formatter extends java.util.logging.Formatter {
	@Override
	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		sb.append(record.getInstant()).append(' ').append(record.getLevel().getName()).append(' ').append(formatMessage(record)).append('\n');
		if (record.getThrown() != null) {
			StringWriter trace = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(trace));
			sb.append(trace);
		}
		return sb.toString();
	}
}
