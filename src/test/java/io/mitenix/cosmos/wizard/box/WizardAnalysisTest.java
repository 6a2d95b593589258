package io.mitenix.cosmos.wizard.box;

import io.mitenix.alexandria.Resource;
import io.mitenix.alexandria.sqlpredicate.SqlPredicate;
import io.mitenix.alexandria.terminal.JmsConnector;
import io.mitenix.cosmos.datahub.MonetTerminal;
import io.mitenix.cosmos.datahub.StandIn;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.measurements.analysis.Analysis;
import io.mitenix.cosmos.datahub.measurements.monitoring.Computer;
import io.mitenix.cosmos.datahub.messages.actuation.OrderFinished;
import io.mitenix.cosmos.datahub.messages.monitoring.Incident;
import io.mitenix.cosmos.datahub.messages.monitoring.IncidentFinished;
import io.mitenix.cosmos.datahub.messages.monitoring.Status;
import io.mitenix.cosmos.datahub.messages.universe.ApplicationAssertion;
import io.mitenix.cosmos.datahub.messages.universe.ComputerAssertion;
import io.mitenix.cosmos.datahub.messages.universe.IncidentRuleAssertion;
import io.mitenix.cosmos.datahub.messages.universe.ModelAssertion;
import io.mitenix.cosmos.datahub.messages.universe.PlaceAssertion;
import io.mitenix.cosmos.datahub.resources.monitoring.Log;
import io.mitenix.cosmos.wizard.box.actions.AnalysisEventsGenerationAction;
import io.mitenix.cosmos.wizard.box.actions.AnalyzeAction;
import io.mitenix.cosmos.wizard.box.actions.IndicatorGenerationAction;

import jakarta.jms.MessageConsumer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
	/**
	 * The last value of the minute series of usage.CPU, shared by the cpu-high rule and the
	 * checks.
	 */
	private static final String CPU = "LASTVALUE(TIMESERIES('usage.CPU','minutes'))";
	private static StandIn standIn;
	private static WizardBox box;
	private static JmsConnector reader;
	private static MonetTerminal publisher;

	@BeforeAll
	static void start() throws Exception {
		// pc1 is the only computer of model "server", so it is the only one cpu-high applies to.
		// "a-broken" has a malformed condition and dismiss condition and must not keep the other
		// rules from running.
		standIn = StandIn.start(
				new ModelAssertion("hq", "server").target("Computer"),
				new ModelAssertion("hq", "bare"),
				new PlaceAssertion("hq", "office"),
				new ComputerAssertion("hq", "pc0").model("bare"),
				new ComputerAssertion("hq", "pc1").model("server"),
				new ComputerAssertion("hq", "pc2"),
				new ComputerAssertion("hq", "pc3").place("office"),
				new ApplicationAssertion("hq", "app1"),
				new IncidentRuleAssertion("hq", "log-error").target("Observable.Software.Application").level(IncidentRuleAssertion.Level.Low)
						.triggers(List.of("onEvent('monitoring.Log')")).condition("log LIKE '%ERROR%'"),
				new IncidentRuleAssertion("hq", "disk-full").target("Observable.Hardware.Computer").level(IncidentRuleAssertion.Level.Medium)
						.triggers(List.of("onEvent('monitoring.Status')")).condition("group = 'disk' AND observable = 'pc3'"),
				new IncidentRuleAssertion("hq", "pc0-status").target("Observable.Hardware.Computer").level(IncidentRuleAssertion.Level.Low)
						.triggers(List.of("onEvent('monitoring.Status')")).condition("observable = 'pc0'"),
				new IncidentRuleAssertion("hq", "a-broken").target("Computer").level(IncidentRuleAssertion.Level.Low)
						.triggers(List.of("each(1,'seconds')")).condition("usage.CPU >").dismissCondition("AND"),
				new IncidentRuleAssertion("hq", "cpu-high").target("Computer").model("server").level(IncidentRuleAssertion.Level.High).description("CPU above 80%")
						.triggers(List.of("each(1,'seconds')")).condition(CPU + " > 80").dismissCondition(CPU + " < 50"));
		box = Wizards.start(standIn, "wizard-analysis");
		reader = standIn.connector("analysis-reader");
		publisher = standIn.terminal("analysis-publisher");
		// pc2 gets a rising CPU series and an online status here, so the function checks on pc2
		// have a timeline and a reel to read.
		publishRisingCpu("pc2");
		publisher.publish(new Status("test").observable("pc2").group("online").signals(List.of("online")));
		assertTrue(await(() -> box.master().timelines("pc2").findAny().isPresent() && box.master().reels("pc2").findAny().isPresent()));
	}

	@AfterAll
	static void stop() throws Exception {
		// standIn closes last, after the box and the connector that use it.
		box.stop();
		reader.stop();
		standIn.close();
	}

	@Test
	void a_cpu_above_the_rule_threshold_raises_one_incident_beside_a_malformed_rule_and_a_value_below_the_dismiss_condition_finishes_it() throws Exception {
		// The consumers exist before anything is published, so no event of this test is missed.
		MessageConsumer incidents = listen(reader, "monitoring.Incident");
		MessageConsumer finished = listen(reader, "monitoring.IncidentFinished");
		MessageConsumer statuses = listen(reader, "monitoring.Status");
		// Published once listening, so an incident the scheduled analysis raises first is seen too.
		publishRisingCpu("pc1");
		// The analysis only runs once the datamart shows the last value of 90.
		assertTrue(await(() -> box.master().timelines("pc1").findAny().isPresent() && holds(CPU + " = 90", "pc1")));
		analyze();
		Incident incident = new Incident(next(incidents, 10_000));
		assertEquals("cpu-high", incident.name());
		assertEquals("pc1", incident.observable());
		// Nothing more within 500 ms: only pc1 matches cpu-high, and the malformed rule raises
		// nothing.
		assertNull(next(incidents, 500));
		Status status = new Status(next(statuses, 10_000));
		assertEquals("incident", status.group());
		assertEquals(List.of("cpu-high"), status.signals());

		// The incident must be recorded in the reel and the datamart before CPU drops, or the
		// dismiss would find nothing to finish.
		assertTrue(await(() -> lastShots("pc1") > 0 && box.datamart().currentIncidentOf("pc1", "cpu-high") != null));
		// 30 is below the dismiss threshold of 50.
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
		// The TIME check compares against one minute ago, truncated to seconds.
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

	@Test
	void an_error_log_of_an_application_raises_the_incident_of_its_log_rule() throws Exception {
		MessageConsumer incidents = listen(reader, "monitoring.Incident");
		// The log text contains "ERROR", which matches the rule's LIKE '%ERROR%'.
		publisher.publish(new Log("app1", new Resource("log", "12:00 ERROR disk failure".getBytes())).ts(Instant.now()));
		assertEquals("app1", incident(incidents, "log-error").observable());
	}

	@Test
	void a_status_matching_a_rule_triggered_on_status_raises_its_incident_and_the_incident_status() throws Exception {
		MessageConsumer incidents = listen(reader, "monitoring.Incident");
		MessageConsumer statuses = listen(reader, "monitoring.Status");
		// Group "disk" on pc3 matches the disk-full condition.
		publisher.publish(new Status("test").observable("pc3").group("disk").signals(List.of("full")));
		assertEquals("pc3", incident(incidents, "disk-full").observable());
		Status status = new Status(next(statuses, 10_000));
		while (!"incident".equals(status.group())) status = new Status(next(statuses, 10_000));
		assertEquals("pc3", status.observable());
		assertEquals(List.of("disk-full"), status.signals());
		// A status with no group still matches pc0-status, whose condition looks only at the
		// observable.
		publisher.publish(new Status("test").observable("pc0"));
		assertEquals("pc0", incident(incidents, "pc0-status").observable());
	}

	@Test
	void a_place_without_time_offset_gives_countermeasures_the_system_zone() {
		// pc3's place "office" has no time offset.
		assertEquals(ZoneId.systemDefault(), EvaluationContextProvider.evaluationContextForCountermeasures(box.master().observable("pc3"), Set.of()).getProperty("zoneid"));
	}

	@Test
	void the_analysis_of_an_online_computer_without_incidents_has_full_health_no_risk_and_some_availability() throws Exception {
		MessageConsumer analyses = listen(reader, "analysis.Analysis");
		AnalysisEventsGenerationAction action = new AnalysisEventsGenerationAction();
		// The box is handed to the action before it runs.
		action.box = box;
		action.execute();
		Analysis analysis = new Analysis(next(analyses, 10_000));
		while (!analysis.ss().endsWith("sensor=pc2")) analysis = new Analysis(next(analyses, 10_000));
		// pc2 is online and has no incidents.
		assertEquals(100, analysis.health());
		assertEquals(0, analysis.risk());
		assertTrue(analysis.availability() > 0);
	}

	@Test
	void incidents_and_orders_of_the_window_are_counted_per_observable_and_per_code_into_the_indicator_files() throws Exception {
		// One incident now and one three days old for pc3, plus one order with code "ticket".
		publisher.publish(new Incident("test").id("pc3~counted").name("counted").observable("pc3").level(Incident.Level.Low));
		publisher.publish(new Incident("test").id("pc3~old").name("old").observable("pc3").level(Incident.Level.Low).ts(Instant.now().minus(3, ChronoUnit.DAYS)));
		publisher.publish(new OrderFinished("test").id("o1").code("ticket").observable("pc3"));
		IndicatorGenerationAction action = new IndicatorGenerationAction();
		action.box = box;
		// Events arrive asynchronously, so the indicators are regenerated on each poll until the
		// counts appear.
		assertTrue(await(() -> {
			action.execute();
			return count("monitoring.Incident/code/counted", "pc3") == 1 && count("actuation.OrderFinished/code/ticket", "pc3") == 1
					&& count("monitoring.Incident", "pc3") >= 1;
		}));
		// pc2 must be in the file with 0; an absent entry would read -1.
		assertEquals(0, count("monitoring.Incident", "pc2"));
		// The three-day-old incident is expected in the "168" aggregation.
		assertEquals(1, count("monitoring.Incident/code/old", "pc3", "168"));
	}

	/**
	 * Nine readings a minute apart, 10 to 90, the last one a minute before the current minute: i =
	 * 1 gives 10 at now − 9 min and i = 9 gives 90 at now − 1 min.
	 */
	private static void publishRisingCpu(String computer) {
		Instant now = Instant.now().truncatedTo(ChronoUnit.MINUTES);
		for (int i = 1; i <= 9; i++)
			publisher.publish(new Computer(computer, computer, now.minus(10 - i, ChronoUnit.MINUTES)).usageCPU(10 * i));
	}

	/**
	 * The next Incident of the rule, past those the scheduled analysis may publish meanwhile.
	 */
	private static Incident incident(MessageConsumer incidents, String rule) throws Exception {
		Incident incident = new Incident(next(incidents, 10_000));
		while (!rule.equals(incident.name())) incident = new Incident(next(incidents, 10_000));
		return incident;
	}

	private static double count(String source, String observable) {
		return count(source, observable, "1");
	}

	/**
	 * Gives -1 when the file is missing or unreadable or lacks the observable, so a polling caller
	 * keeps waiting instead of failing.
	 */
	private static double count(String source, String observable, String aggregation) {
		try (InputStream stream = new FileInputStream(box.archetype().datamarts().indicators().indicator(source, aggregation))) {
			MasterDatamart.Indicator.Shot shot = MasterDatamart.Indicator.load(stream).get(observable);
			return shot == null ? -1 : shot.value();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Any failure is rethrown, so a condition that cannot be evaluated fails the test rather than
	 * reading as false.
	 */
	private static boolean holds(String condition, String observable) {
		try {
			return SqlPredicate.parse(condition).test(EvaluationContextProvider.evaluationContextOf(box.master().observable(observable), box.master(), Map.of(), new HashSet<>()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A reel that is not yet available counts as no shots, so the caller can keep polling.
	 */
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
		// The wait above skips seconds 57 through 1, about five seconds at most.
		new AnalyzeAction(box).execute();
	}
}
