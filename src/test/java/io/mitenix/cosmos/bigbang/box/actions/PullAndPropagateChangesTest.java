package io.mitenix.cosmos.bigbang.box.actions;

import io.mitenix.alexandria.datalake.file.FileDatalake;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.cosmos.bigbang.box.BigBangBox;
import io.mitenix.standin.datahub.Datahub;
import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.RefSpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The universe comes from a local bare repository: the scheduled pull clones and updates the unit at start; a
 * later pull updates it only when the remote has a new commit.
 */
class PullAndPropagateChangesTest {
	@TempDir
	File dir;

	@Test
	void pulls_the_remote_and_updates_the_unit_only_after_a_new_commit() throws Exception {
		String url;
		try (ServerSocket socket = new ServerSocket(0)) {
			url = "tcp://localhost:" + socket.getLocalPort();
		}
		Datahub datahub = new Datahub(url, new File(dir, "datalake"), null, null).start();
		File remote = new File(dir, "remote.git");
		// A bare repository stands in for the git remote so the box can clone and pull from a
		// local path.
		Git.init().setBare(true).setInitialBranch("main").setDirectory(remote).call().close();
		Git work = Git.init().setInitialBranch("main").setDirectory(new File(dir, "work")).call();
		commit(work, remote, "linux");
		BigBangBox box = new BigBangBox(new String[]{"home=" + new File(dir, "home"), "datahub_url=" + url, "unit=u1",
				"universe_directory=" + new File(dir, "universe"), "git_remote=" + remote.getAbsolutePath(), "git_branch=main"});
		box.start();
		File tank = new File(dir, "datalake/universe.ComputerAssertion");
		// Waits up to 30 s (300 × 100 ms) for the first pull to seal the unit's tub.
		for (int i = 0; i < 300 && !new File(tank, "u1/00000101.zim").exists(); i++) Thread.sleep(100);
		synchronized (BigBangBox.class) {
			assertEquals("linux", os(tank));
		}

		// With the tank removed, a pull that rewrote the unit without a new commit would bring it
		// back.
		FileUtils.deleteDirectory(tank);
		PullAndPropagateChangesAction action = new PullAndPropagateChangesAction();
		action.box = box;
		action.execute();
		assertFalse(tank.exists());

		commit(work, remote, "bsd");
		// The new commit on the remote makes this pull rewrite the tub with os bsd.
		action.execute();
		assertEquals("bsd", os(tank));
		box.stop();
		datahub.stop();
	}

	private static void commit(Git work, File remote, String os) throws Exception {
		File domain = new File(work.getRepository().getWorkTree(), "u1.domain/computers.yaml");
		domain.getParentFile().mkdirs();
		Files.writeString(domain.toPath(), "pc1:\n  class: Computer\n  os: " + os + "\n");
		work.add().addFilepattern(".").call();
		work.commit().setMessage(os).setAuthor("test", "test@localhost").setCommitter("test", "test@localhost").call();
		// Pushes local main to main on the remote, the branch the box is told to follow.
		work.push().setRemote(remote.getAbsolutePath()).setRefSpecs(new RefSpec("main:main")).call();
	}

	private static String os(File tank) {
		// pc1 can appear more than once in the tank; reduce keeps the last message, the one the
		// tank lists latest.
		return new FileDatalake(tank.getParentFile()).messageStore().tank(tank.getName()).content()
				.map(MessageEvent::toMessage).filter(m -> m.get("id").asString().equals("pc1"))
				.reduce((a, b) -> b).orElseThrow().get("os").asString();
	}
}
