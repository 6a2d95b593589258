package io.mitenix.cosmos.datahub;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Computer;
import io.mitenix.cosmos.datahub.datamarts.master.entities.IncidentRule;
import io.mitenix.cosmos.datahub.messages.universe.ApplicationAssertion;
import io.mitenix.cosmos.datahub.messages.universe.ComputerAssertion;
import io.mitenix.cosmos.datahub.messages.universe.IncidentRuleAssertion;
import io.mitenix.cosmos.datahub.messages.universe.ModelAssertion;
import io.mitenix.cosmos.datahub.messages.universe.PlaceAssertion;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MonetTerminalTest {

	static StandIn universe() throws Exception {
		// The assertions refer to each other by id: pc1 names place madrid and model server, app1
		// names container pc1.
		return StandIn.start(
				new PlaceAssertion("hq", "madrid").label("Madrid").timeOffset(1),
				new ModelAssertion("hq", "server").target("Computer"),
				new ComputerAssertion("hq", "pc1").os("linux").cores(4).place("madrid").model("server"),
				new ApplicationAssertion("hq", "app1").name("nginx").container("pc1"),
				new IncidentRuleAssertion("hq", "cpu-high").level(IncidentRuleAssertion.Level.High).triggers(List.of("onEvent('monitoring.Status')")));
	}

	@Test
	void datamart_loads_the_universe_from_the_datahub_and_mounts_published_assertions() throws Exception {
		try (StandIn standIn = universe()) {
			MonetTerminal terminal = standIn.terminal("monet-test");
			terminal.initDatamarts();
			MasterDatamart datamart = terminal.datamart();
			Computer computer = datamart.computer("pc1");
			assertEquals("linux", computer.os());
			assertEquals(4, computer.cores());
			assertEquals("Madrid", computer.place().label());
			assertEquals("Computer", computer.model().target());
			assertEquals("pc1", datamart.application("app1").container().id());
			IncidentRule rule = datamart.incidentRules().findFirst().orElseThrow();
			assertEquals(IncidentRule.Level.High, rule.level());
			assertEquals(List.of("onEvent('monitoring.Status')"), rule.triggers());

			// The published assertion carries only os; the check below shows the place from the
			// loaded universe is kept.
			terminal.publish(new ComputerAssertion("hq", "pc1").os("windows"));
			// Waits up to 10 s (100 × 100 ms) for the published assertion to be mounted.
			for (int i = 0; i < 100 && !"windows".equals(datamart.computer("pc1").os()); i++) Thread.sleep(100);
			assertEquals("windows", datamart.computer("pc1").os());
			assertEquals("Madrid", datamart.computer("pc1").place().label());
		}
	}

	@Test
	void datamart_does_not_start_when_the_datahub_refuses_the_download() throws Exception {
		try (StandIn standIn = universe()) {
			MonetTerminal terminal = standIn.terminal("monet-error");
			// The filter "type IN (" is malformed, so the datahub refuses the download and
			// initDatamarts throws.
			ExceptionInInitializerError error = assertThrows(ExceptionInInitializerError.class, () -> terminal.initDatamarts("type IN ("));
			assertTrue(error.getMessage().contains("Could not download datamart") && error.getMessage().contains("type IN ("), error.getMessage());
		}
	}
}
