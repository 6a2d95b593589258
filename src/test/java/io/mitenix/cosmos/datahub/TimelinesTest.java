package io.mitenix.cosmos.datahub;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.measurements.monitoring.Computer;
import io.mitenix.cosmos.datahub.messages.monitoring.Status;
import io.mitenix.cosmos.datahub.messages.universe.ComputerAssertion;
import io.mitenix.sumus.chronos.Shot;
import io.mitenix.sumus.chronos.State;
import io.mitenix.sumus.chronos.Timeline;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

class TimelinesTest {

	@Test
	void measurements_and_statuses_published_through_the_terminal_reach_the_datamart_timeline_and_status_reel() throws Exception {
		try (StandIn standIn = StandIn.start(new ComputerAssertion("hq", "pc1").os("linux"))) {
			MonetTerminal terminal = standIn.terminal("timelines-test");
			terminal.initDatamarts();
			MasterDatamart datamart = terminal.datamart();
			Instant t0 = Instant.parse("2026-01-01T00:00:00Z");
			for (int i = 0; i < 3; i++) terminal.publish(new Computer("hq", "pc1", t0.plusSeconds(60L * i)).usageCPU(10 + i));
			terminal.publish(new Status("hq").observable("pc1").group("online").signals(List.of("online")).ts(t0));

			Timeline timeline = await(() -> datamart.computerTimeline("pc1").get(), t -> t.size() == 3);
			assertEquals(t0, timeline.first().instant());
			assertEquals(t0.plusSeconds(120), timeline.last().instant());
			assertEquals(12, timeline.last().value("usage.CPU"));
			assertEquals(11, timeline.get("usage.CPU").get(1).value());
			assertEquals(State.On, await(() -> datamart.statusReel("pc1").lastShotOf("online"), s -> s != null).state);

			terminal.publish(new Status("hq").observable("pc1").group("online").signals(List.of()).ts(t0.plusSeconds(90)));
			Shot off = await(() -> datamart.statusReel("pc1").lastShotOf("online"), s -> s.state == State.Off);
			assertEquals(t0.plusSeconds(90), off.ts);
		}
	}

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
