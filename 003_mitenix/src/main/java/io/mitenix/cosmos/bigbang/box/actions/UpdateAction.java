/*
 * Checks a unit and, only if the check finds no errors, generates assertions from the universe
 * files and asks a running datahub to rebuild its datamarts. The run holds the BigBangBox class
 * lock that CheckAction.execute also holds, so the two execute methods never run at the same time.
 */
package io.mitenix.cosmos.bigbang.box.actions;

import io.mitenix.alexandria.Context;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.cosmos.bigbang.box.BigBangBox;
import io.mitenix.cosmos.bigbang.box.BigBangException;
import io.mitenix.cosmos.bigbang.box.generators.ChangeBroadcaster;
import io.mitenix.cosmos.bigbang.box.generators.UniverseAssertionGenerator;
import io.mitenix.cosmos.bigbang.box.report.IssueReport;

public class UpdateAction {

	public BigBangBox box;
	public Context context = new Context();
	public String unit;

	public String execute() {
		synchronized (BigBangBox.class) {
			try {
				IssueReport report = new CheckAction(box, unit).check();
				// Warnings alone do not stop the update; the exception thrown by fail is caught
				// below and returned as the status text.
				if (report.errorCount() > 0) fail(report);
				Logger.info("Updating " + unit + "...");
				new UniverseAssertionGenerator(box, unit).execute();
				new ChangeBroadcaster().execute();
				Logger.info("Done");
				return unit + ": update complete";
			} catch (Throwable e) {
				Logger.error(e);
				return e.getClass().getSimpleName() + ": " + e.getMessage();
			}
		}
	}

	private void fail(IssueReport report) {
		throw new BigBangException("Universe unit " + unit + " contains " + report.errorCount() + " errors. Cannot continue with the update.");
	}
}
