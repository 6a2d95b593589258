package io.mitenix.sumus.chronos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class TimelineStoreTest {

	@Test
	void writtenTimelineReadsBackThroughTheBlocks(@TempDir File dir) throws Exception {
		File file = new File(dir, "Computer/pc1.timeline");
		Instant t0 = Instant.parse("2026-01-01T00:00:00Z");
		TimelineFile writer = TimelineFile.create(file, "pc1");
		writer.append(t0, Map.of("usageCPU", 10.0));
		writer.append(t0.plusSeconds(30), Map.of("usageCPU", 20.0));
		writer.append(t0.plusSeconds(60), Map.of("usageCPU", 30.0, "usageRAM", 55.5));
		writer.append(t0.plusSeconds(150), Map.of("usageCPU", 40.0));

		TimelineStore store = TimelineStore.of(file);
		assertEquals(Period.each(30, ChronoUnit.SECONDS), store.timeModel().period());
		assertEquals(t0, store.first());
		assertEquals(t0.plusSeconds(150), store.last());
		assertTrue(store.sensorModel().has("usageRAM"));

		Timeline timeline = store.timeline();
		assertEquals(4, timeline.size());
		assertEquals(t0.plusSeconds(60), timeline.get(2).instant());
		assertEquals(55.5, timeline.get(2).value("usageRAM"));
		assertTrue(Double.isNaN(timeline.first().value("usageRAM")));
		assertEquals(40.0, timeline.get("usageCPU").last().value());
	}
}
