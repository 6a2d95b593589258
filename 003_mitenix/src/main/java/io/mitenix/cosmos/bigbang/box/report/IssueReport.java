package io.mitenix.cosmos.bigbang.box.report;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The issues of one check, saved as a text or an HTML report.
 */
public class IssueReport {
	private final List<Issue> issues = new ArrayList<>();

	public void put(Issue issue) {
		issues.add(issue);
	}

	public int errorCount() {
		return (int) issues.stream().filter(i -> i.level() == Issue.Level.Error).count();
	}

	public int warningCount() {
		return (int) issues.stream().filter(i -> i.level() == Issue.Level.Warning).count();
	}

	public boolean isEmpty() {
		return issues.isEmpty();
	}

	public void saveTxt(File file) {
		// The first line holds the counts, e.g. "2 errors, 1 warnings". Then comes one
		// tab-separated line per issue in insertion order, with the last column empty when there
		// is no source.
		StringBuilder text = new StringBuilder(errorCount() + " errors, " + warningCount() + " warnings\n");
		for (Issue issue : issues)
			text.append(issue.level()).append("\t").append(issue.title()).append("\t").append(issue.message())
					.append("\t").append(issue.source() == null ? "" : issue.source().getPath()).append("\n");
		write(file, text.toString());
	}

	public void saveHtml(File file) {
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Check report</title></head><body>\n");
		html.append("<p>").append(errorCount()).append(" errors, ").append(warningCount()).append(" warnings</p>\n");
		html.append("<table border=\"1\">\n<tr><th>Level</th><th>Title</th><th>Message</th><th>File</th></tr>\n");
		for (Issue issue : issues)
			html.append("<tr><td>").append(issue.level()).append("</td><td>").append(escape(issue.title()))
					.append("</td><td>").append(escape(issue.message())).append("</td><td>")
					.append(issue.source() == null ? "" : escape(issue.source().getPath())).append("</td></tr>\n");
		html.append("</table>\n</body></html>\n");
		write(file, html.toString());
	}

	private static String escape(String text) {
		// & is replaced first, so the entities added by the later replacements are not escaped a
		// second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void write(File file, String content) {
		try {
			// An existing file is overwritten, and a write failure is rethrown unchecked.
			Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
