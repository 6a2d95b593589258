package io.mitenix.cosmos.datahub;

import io.mitenix.alexandria.terminal.StubConnector;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamartImpl;
import io.mitenix.cosmos.datahub.measurements.monitoring.Computer;
import io.mitenix.cosmos.datahub.messages.monitoring.Status;
import io.mitenix.cosmos.datahub.messages.universe.ComputerAssertion;
import io.mitenix.sumus.chronos.Shot;
import io.mitenix.sumus.chronos.State;
import io.mitenix.sumus.chronos.Timeline;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Publishing through the terminal is asynchronous, so every check on the datamart polls with
 * await.
 */
class TimelinesTest {

	@Test
	void measurements_and_statuses_published_through_the_terminal_reach_the_datamart_timeline_and_status_reel() throws Exception {
		// The random id keeps the temporary files of this run apart from any others, because
		// temporaryFiles matches by name prefix.
		String pc = "pc-" + UUID.randomUUID();
		try (StandIn standIn = StandIn.start(new ComputerAssertion("hq", pc).os("linux"))) {
			MonetTerminal terminal = standIn.terminal("timelines-test");
			terminal.initDatamarts();
			MasterDatamart datamart = terminal.datamart();
			Instant t0 = Instant.parse("2026-01-01T00:00:00Z");
			// Three readings a minute apart with CPU 10, 11 and 12, so the last sits at t0 + 120 s
			// with 12 and index 1 holds 11.
			for (int i = 0; i < 3; i++) terminal.publish(new Computer("hq", pc, t0.plusSeconds(60L * i)).usageCPU(10 + i));
			terminal.publish(new Status("hq").observable(pc).group("online").signals(List.of("online")).ts(t0));

			Timeline timeline = await(() -> datamart.computerTimeline(pc).get(), t -> t.size() == 3);
			assertEquals(t0, timeline.first().instant());
			assertEquals(t0.plusSeconds(120), timeline.last().instant());
			assertEquals(12, timeline.last().value("usage.CPU"));
			assertEquals(11, timeline.get("usage.CPU").get(1).value());
			assertEquals(State.On, await(() -> datamart.statusReel(pc).lastShotOf("online"), s -> s != null).state);

			// An empty signal list turns the "online" shot Off at t0 + 90 s.
			terminal.publish(new Status("hq").observable(pc).group("online").signals(List.of()).ts(t0.plusSeconds(90)));
			Shot off = await(() -> datamart.statusReel(pc).lastShotOf("online"), s -> s.state == State.Off);
			assertEquals(t0.plusSeconds(90), off.ts);
			// Asking for the reel on each poll keeps it in use while its temporary ".reel" files
			// are counted; exactly one is expected.
			assertEquals(1, await(() -> {
				datamart.statusReel(pc).lastShotOf("online");
				return temporaryFiles(pc, ".reel");
			}, n -> n == 1));
			assertTrue(temporaryFiles(pc, ".timeline") <= 1);
		}
	}

	@Test
	void notifications_reach_the_timeline_their_event_type_feeds_and_disposed_nodes_leave_the_datamart() throws Exception {
		MasterDatamartImpl datamart = new MasterDatamartImpl(new StubConnector("test"), new MonetTerminal.DatamartsRetryConfig());
		CountDownLatch changes = new CountDownLatch(2);
		datamart.computerTimeline("pc1").setChangeListener(node -> changes.countDown());
		datamart.incidentsTimeline("pc1").setChangeListener(node -> changes.countDown());
		// A notification is the event type and the node id separated by a NUL character.
		// ComputerAssertion feeds the computer timeline and IncidentFinished the incidents
		// timeline, one latch count each.
		datamart.handleDatahubNotification("ComputerAssertion\0pc1");
		datamart.handleDatahubNotification("IncidentFinished\0pc1");
		assertTrue(changes.await(5, TimeUnit.SECONDS));
		assertEquals(2, datamart.timelines("pc1").count());

		MasterDatamart.TimelineNode timeline = datamart.computerTimeline("hq:pc2");
		MasterDatamart.ReelNode reel = datamart.statusReel("hq:pc2");
		// Once a node is disposed, asking for the same id again must give a new node.
		timeline.dispose();
		reel.dispose();
		assertNotSame(timeline, datamart.computerTimeline("hq:pc2"));
		assertNotSame(reel, datamart.statusReel("hq:pc2"));
	}

	/**
	 * Counts files in java.io.tmpdir whose name starts with id and ends with extension.
	 */
	private static long temporaryFiles(String id, String extension) throws IOException {
		try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
			return files.map(f -> f.getFileName().toString()).filter(f -> f.startsWith(id) && f.endsWith(extension)).count();
		}
	}

	/**
	 * Polls up to 100 times, 100 ms apart, so about 10 s. A call that throws counts as not yet
	 * done, and the first result that passes is returned.
	 */
	private static <T> T await(Callable<T> value, Predicate<T> done) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			try {
				T result = value.call();
				if (done.test(result)) return result;
			} catch (Exception ignored) {
			}
			Thread.sleep(100);
		}
		return fail("Not reached in 10 s");
	}
}
