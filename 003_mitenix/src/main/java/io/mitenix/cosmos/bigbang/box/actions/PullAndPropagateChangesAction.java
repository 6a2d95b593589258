/*
 * Updates the universe checkout from the configured git remote, and runs an UpdateAction for the
 * configured unit when that brings new content. With no remote configured it does nothing, and git
 * or URI errors are only logged.
 */
package io.mitenix.cosmos.bigbang.box.actions;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.cosmos.bigbang.box.BigBangBox;
import io.mitenix.cosmos.bigbang.box.BigBangConfiguration;
import io.mitenix.cosmos.bigbang.box.GitRepository;

import java.net.URISyntaxException;

import org.eclipse.jgit.api.errors.GitAPIException;

public class PullAndPropagateChangesAction {

	public BigBangBox box;

	public void execute() {
		BigBangConfiguration conf = box.configuration();
		if (conf.gitRemote() == null) return;
		try {
			boolean alreadyExists = conf.universeDirectory().exists();
			GitRepository gitRepository = new GitRepository(conf.universeDirectory(), conf.gitRemote(), conf.gitBranch());
			// When the directory was absent beforehand, checkoutAndPull is not called and the
			// update always runs; otherwise it runs only on a fast-forward.
			if (!alreadyExists || gitRepository.checkoutAndPull() == GitRepository.PullResult.FAST_FORWARD)
				updateUnit();
		} catch (GitAPIException | URISyntaxException e) {
			Logger.error(e);
		}
	}

	private void updateUnit() {
		UpdateAction action = new UpdateAction();
		action.box = box;
		action.unit = box.configuration().unit();
		action.execute();
	}

}
