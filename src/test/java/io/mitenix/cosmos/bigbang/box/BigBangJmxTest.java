package io.mitenix.cosmos.bigbang.box;

import io.mitenix.alexandria.datalake.file.FileDatalake;
import io.mitenix.alexandria.jms.ConnectionConfig;
import io.mitenix.alexandria.terminal.JmsConnector;
import io.mitenix.cosmos.datahub.BigBangTerminal;
import io.mitenix.standin.datahub.Datahub;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.management.ObjectName;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/**
 * BigBang started against the stand-in datahub; check and update called over JMX as a user does.
 */
class BigBangJmxTest {
	@TempDir
	static File dir;
	static String url;
	static Datahub datahub;
	static BigBangBox box;

	@BeforeAll
	static void start() throws Exception {
		// The socket only finds a free port and is closed before the datahub binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			url = "tcp://localhost:" + socket.getLocalPort();
		}
		datahub = new Datahub(url, new File(dir, "datalake"), null, null).start();
		// The units set up here serve different tests: bad has one unparseable value and one
		// unknown attribute, odd a tab-indented file and a classless nested component, lost a
		// Person.
		write("computer.yaml", "pc1:\n  class: Computer\n  os: linux\n  diskSize: 500\n");
		write("good.domain/servers.yaml", "pc2:\n  class: Computer\n  cores: 4\n");
		write("bad.domain/servers.yaml", "pc3:\n  class: Computer\n  colour: red\n  diskSize: big\n");
		// A comment-only file must not count as an error in the good unit.
		write("good.domain/later.yaml", "# none yet\n");
		// startingTime is later read back from the tank as the same text it was given.
		write("good.domain/apps.yaml", "app1:\n  class: Application\n  startingTime: 2024-01-01T10:00:00Z\n");
		write("odd.domain/tabs.yaml", "pc4:\n\tclass: Computer\n");
		write("odd.domain/nested.yaml", "pc5:\n  class: Computer\n  disk:\n    size: 500\n");
		write("lost.domain/people.yaml", "ann:\n  class: Person\n  role: admin\n");
		box = new BigBangBox(new String[]{"home=" + new File(dir, "home"), "datahub_url=" + url, "universe_directory=" + new File(dir, "universe")});
		box.start();
	}

	@AfterAll
	static void stop() {
		box.stop();
		datahub.stop();
	}

	@Test
	void check_counts_errors_and_warnings_and_writes_the_reports() throws Exception {
		// The error is diskSize=big, the warning the unknown attribute colour=red.
		assertEquals("bad check complete: 1 errors, 1 warnings", invoke("check", "bad"));
		assertTrue(Files.readString(new File(dir, "home/logs/big-bang/bad.txt").toPath()).contains("diskSize=big cannot be parsed to Long"));
		assertTrue(Files.readString(new File(dir, "home/logs/big-bang/bad.html").toPath()).contains("colour=red"));
	}

	@Test
	void check_reports_unscannable_files_and_classless_components_and_goes_on() throws Exception {
		assertEquals("odd check complete: 2 errors, 0 warnings", invoke("check", "odd"));
	}

	@Test
	void update_refuses_a_unit_whose_check_finds_errors() throws Exception {
		assertTrue(invoke("update", "bad").contains("contains 1 errors"));
		// A refused update writes no tub for the unit.
		assertFalse(new File(dir, "datalake/universe.ComputerAssertion/bad").exists());
	}

	@Test
	void update_seals_the_assertions_that_a_datamart_loaded_afterwards_has() throws Exception {
		assertEquals("good: update complete", invoke("update", "good"));
		// A fresh connector and terminal load the datamart from the datahub, so only sealed
		// assertions can be found.
		JmsConnector connector = new JmsConnector(new ConnectionConfig(url, null, null, null, null, null, null, null), null);
		connector.start();
		BigBangTerminal terminal = new BigBangTerminal(connector);
		terminal.initDatamarts(null);
		assertEquals("linux", terminal.datamart().computer("pc1").os());
		assertEquals(4, terminal.datamart().computer("pc2").cores());
		connector.stop();
		assertEquals("2024-01-01T10:00:00Z", new FileDatalake(new File(dir, "datalake")).messageStore().tank("universe.ApplicationAssertion")
				.content().findFirst().orElseThrow().toMessage().get("startingTime").asString());
	}

	@Test
	void update_whose_tubs_cannot_be_backed_up_or_sealed_fails() throws Exception {
		assertEquals("lost: update complete", invoke("update", "lost"));
		File tub = new File(dir, "datalake/universe.ComputerAssertion/lost/00000101.zim");
		// A directory at the backup path and a plain file in place of the Person tank folder keep
		// the second update from backing up and sealing.
		assertTrue(new File(tub.getParentFile(), "00000101.bak/keep").mkdirs());
		File people = new File(dir, "datalake/universe.PersonAssertion/lost");
		FileUtils.deleteDirectory(people);
		assertTrue(people.createNewFile());
		assertTrue(invoke("update", "lost").startsWith("BigBangException: Assertions not sealed"));
	}

	private static String invoke(String operation, String unit) throws Exception {
		// check and update take the unit name as their single String argument and return their
		// report as a String.
		return (String) ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName("io.mitenix.cosmos.bigbang.box.jmx:type=Jmx"),
				operation, new Object[]{unit}, new String[]{String.class.getName()});
	}

	private static void write(String path, String content) throws Exception {
		File file = new File(dir, "universe/" + path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
	}
}
