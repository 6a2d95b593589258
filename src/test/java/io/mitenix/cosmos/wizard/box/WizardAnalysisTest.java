package io.mitenix.cosmos.wizard.box;

import io.mitenix.alexandria.sqlpredicate.SqlPredicate;
import io.mitenix.alexandria.terminal.JmsConnector;
import io.mitenix.cosmos.datahub.MonetTerminal;
import io.mitenix.cosmos.datahub.StandIn;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.measurements.monitoring.Computer;
import io.mitenix.cosmos.datahub.messages.monitoring.Incident;
import io.mitenix.cosmos.datahub.messages.monitoring.IncidentFinished;
import io.mitenix.cosmos.datahub.messages.monitoring.Status;
import io.mitenix.cosmos.datahub.messages.universe.ComputerAssertion;
import io.mitenix.cosmos.datahub.messages.universe.IncidentRuleAssertion;
import io.mitenix.cosmos.datahub.messages.universe.ModelAssertion;
import io.mitenix.cosmos.wizard.box.actions.AnalyzeAction;

import jakarta.jms.MessageConsumer;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static io.mitenix.cosmos.wizard.box.Wizards.await;
import static io.mitenix.cosmos.wizard.box.Wizards.listen;
import static io.mitenix.cosmos.wizard.box.Wizards.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WizardAnalysisTest {
	private static final String CPU = "LASTVALUE(TIMESERIES('usage.CPU','minutes'))";
	private static StandIn standIn;
	private static WizardBox box;
	private static JmsConnector reader;
	private static MonetTerminal publisher;

	@BeforeAll
	static void start() throws Exception {
		standIn = StandIn.start(
				new ModelAssertion("hq", "server").target("Computer"),
				new ComputerAssertion("hq", "pc1").model("server"),
				new ComputerAssertion("hq", "pc2"),
				new IncidentRuleAssertion("hq", "a-broken").target("Computer").level(IncidentRuleAssertion.Level.Low)
						.triggers(List.of("each(1,'seconds')")).condition("usage.CPU >").dismissCondition("AND"),
				new IncidentRuleAssertion("hq", "cpu-high").target("Computer").model("server").level(IncidentRuleAssertion.Level.High).description("CPU above 80%")
						.triggers(List.of("each(1,'seconds')")).condition(CPU + " > 80").dismissCondition(CPU + " < 50"));
		box = Wizards.start(standIn, "wizard-analysis");
		reader = standIn.connector("analysis-reader");
		publisher = standIn.terminal("analysis-publisher");
		Instant now = Instant.now().truncatedTo(ChronoUnit.MINUTES);
		for (int i = 1; i <= 9; i++) {
			publisher.publish(new Computer("pc1", "pc1", now.minus(10 - i, ChronoUnit.MINUTES)).usageCPU(10 * i));
			publisher.publish(new Computer("pc2", "pc2", now.minus(10 - i, ChronoUnit.MINUTES)).usageCPU(10 * i));
		}
		publisher.publish(new Status("test").observable("pc2").group("online").signals(List.of("online")));
		assertTrue(await(() -> box.master().timelines("pc1").findAny().isPresent() && box.master().timelines("pc2").findAny().isPresent() && box.master().reels("pc2").findAny().isPresent()));
	}

	@AfterAll
	static void stop() throws Exception {
		box.stop();
		reader.stop();
		standIn.close();
	}

	@Test
	void a_cpu_above_the_rule_threshold_raises_one_incident_beside_a_malformed_rule_and_a_value_below_the_dismiss_condition_finishes_it() throws Exception {
		MessageConsumer incidents = listen(reader, "monitoring.Incident");
		MessageConsumer finished = listen(reader, "monitoring.IncidentFinished");
		MessageConsumer statuses = listen(reader, "monitoring.Status");
		analyze();
		Incident incident = new Incident(next(incidents, 10_000));
		assertEquals("cpu-high", incident.name());
		assertEquals("pc1", incident.observable());
		assertNull(next(incidents, 500));
		Status status = new Status(next(statuses, 10_000));
		assertEquals("incident", status.group());
		assertEquals(List.of("cpu-high"), status.signals());

		assertTrue(await(() -> lastShots("pc1") > 0 && box.datamart().currentIncidentOf("pc1", "cpu-high") != null));
		publisher.publish(new Computer("pc1", "pc1", Instant.now()).usageCPU(30));
		assertTrue(await(() -> holds(CPU + " = 30", "pc1")));
		analyze();
		IncidentFinished incidentFinished = new IncidentFinished(next(finished, 10_000));
		assertEquals(incident.id(), incidentFinished.id());
		assertEquals("pc1", incidentFinished.observable());
	}

	@Test
	void each_registered_function_evaluates_on_the_computer_timeline_and_status_reel() {
		String timeseries = "TIMESERIES('usage.CPU','minutes')";
		for (String condition : List.of(
				"LASTVALUE(" + timeseries + ") = 90",
				"STRENGTH(" + timeseries + ") = 'StrongIncrease'",
				"VOLATILITY(" + timeseries + ") = 'Low'",
				"PROBABILITY(" + timeseries + ") > 0.99",
				"INRANGE(80.0, 100.0, LASTVALUE(" + timeseries + "))",
				"NOT INRANGE(0.0, 50.0, LASTVALUE(" + timeseries + "))",
				"STATE('online') = 'On'",
				"TIME('now') >= TIME('" + LocalTime.now().minusMinutes(1).truncatedTo(ChronoUnit.SECONDS) + "')",
				"DATE() = DATE('" + LocalDate.now() + "')"))
			assertTrue(holds(condition, "pc2"), condition);
	}

	private static boolean holds(String condition, String observable) {
		try {
			return SqlPredicate.parse(condition).test(EvaluationContextProvider.evaluationContextOf(box.master().observable(observable), box.master(), Map.of(), new HashSet<>()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int lastShots(String observable) {
		try {
			return box.master().statusReel(observable).lastShots("incident").size();
		} catch (MasterDatamart.ReelNotAvailableException e) {
			return 0;
		}
	}

	/**
	 * Runs the analysis away from the minute turn, where the scheduled one runs.
	 */
	private static void analyze() throws InterruptedException {
		while (LocalTime.now().getSecond() >= 57 || LocalTime.now().getSecond() < 2) Thread.sleep(200);
		new AnalyzeAction(box).execute();
	}
}
