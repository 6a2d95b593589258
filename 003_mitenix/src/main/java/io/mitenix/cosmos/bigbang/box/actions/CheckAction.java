/*
 * Validates one universe unit against the terminal's metamodel and stores any issues as text and
 * HTML reports in the box's logs directory. execute runs check under the BigBangBox class lock,
 * the same lock UpdateAction takes. It turns the counts, or any throwable, into a one-line status
 * string.
 */
package io.mitenix.cosmos.bigbang.box.actions;

import io.mitenix.alexandria.Context;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.cosmos.bigbang.box.BigBangBox;
import io.mitenix.cosmos.bigbang.box.UniverseValidator;
import io.mitenix.cosmos.bigbang.box.report.IssueReport;

import java.io.File;

public class CheckAction {
	public BigBangBox box;
	public String unit;
	public Context context = new Context();

	public CheckAction(){
	}

	public CheckAction(BigBangBox box, String unit) {
		this.box = box;
		this.unit = unit;
	}

	public String execute() {
		synchronized (BigBangBox.class) {
			try {
				IssueReport report = check();
				return unit + " check complete: " + report.errorCount() + " errors, " + report.warningCount() + " warnings";
			} catch (Throwable e) {
				Logger.error(e);
				return e.getClass().getSimpleName() + ": " + e.getMessage();
			}
		}
	}

	/**
	 * UpdateAction calls this directly, so it takes no lock of its own and lets exceptions reach
	 * its caller.
	 */
	public IssueReport check() {
		Logger.info("Checking " + unit + "...");
		IssueReport report = UniverseValidator.validate(box.universeDir(), unit, box.terminal().metamodel());
		saveReport(report);
		return report;
	}

	private void saveReport(IssueReport report) {
		File txt = new File(box.logsDirectory(), unit + ".txt");
		File html = new File(box.logsDirectory(), unit + ".html");
		// An empty report deletes files left by an earlier check, so old reports do not outlive a
		// clean run.
		if (report.isEmpty()) {
			txt.delete();
			html.delete();
			return;
		}
		txt.getParentFile().mkdirs();
		report.saveTxt(txt);
		html.getParentFile().mkdirs();
		report.saveHtml(html);
	}
}
