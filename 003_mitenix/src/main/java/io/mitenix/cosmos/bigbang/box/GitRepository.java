package io.mitenix.cosmos.bigbang.box;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.URIish;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;

/**
 * A working copy of the universe repository: cloned from the remote when the directory holds no repository yet.
 */
public class GitRepository {

	public enum PullResult {FAST_FORWARD, ALREADY_UP_TO_DATE, MERGED, FAILED}

	private final File directory;
	private final String branch;

	public GitRepository(File directory, String remote, String branch) throws GitAPIException, URISyntaxException {
		this.directory = directory;
		this.branch = branch;
		URIish uri = new URIish(remote);
		// The remote is parsed even when no clone is needed, so a malformed remote fails
		// construction either way. Once a .git directory exists, the remote is not used again.
		if (!new File(directory, ".git").exists()) clone(uri);
	}

	private void clone(URIish uri) throws GitAPIException {
		CloneCommand command = Git.cloneRepository().setURI(uri.toString()).setDirectory(directory);
		// With no branch, the remote's default branch is cloned, and later pulls use the current
		// branch's configured upstream.
		if (branch != null) command.setBranch(branch);
		// The handle is closed at once, and checkoutAndPull reopens the repository from the
		// directory.
		command.call().close();
	}

	/**
	 * Checks out the branch (tracking the remote one when it is not local yet) and pulls it.
	 */
	public PullResult checkoutAndPull() throws GitAPIException {
		try (Git git = Git.open(directory)) {
			PullCommand pull = git.pull();
			if (branch != null) {
				if (!branch.equals(git.getRepository().getBranch())) checkout(git);
				pull.setRemoteBranchName(branch);
			}
			MergeResult merge = pull.call().getMergeResult();
			// A pull with no merge result is reported as FAILED, the same as conflicts and every
			// other merge status.
			if (merge == null) return PullResult.FAILED;
			return switch (merge.getMergeStatus()) {
				case FAST_FORWARD -> PullResult.FAST_FORWARD;
				case ALREADY_UP_TO_DATE -> PullResult.ALREADY_UP_TO_DATE;
				case MERGED -> PullResult.MERGED;
				default -> PullResult.FAILED;
			};
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void checkout(Git git) throws GitAPIException, IOException {
		// This assumes the remote is named origin, the name a clone gives it.
		boolean local = git.getRepository().findRef("refs/heads/" + branch) != null;
		if (local) git.checkout().setName(branch).call();
		else git.checkout().setName(branch).setCreateBranch(true).setStartPoint("origin/" + branch)
				.setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK).call();
	}
}
