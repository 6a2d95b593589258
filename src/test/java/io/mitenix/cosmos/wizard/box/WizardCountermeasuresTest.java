package io.mitenix.cosmos.wizard.box;

import io.mitenix.alexandria.terminal.JmsConnector;
import io.mitenix.consul.accessor.ConsulAccessor;
import io.mitenix.consul.terminal.ConsulService;
import io.mitenix.consul.terminal.RequestAttendant;
import io.mitenix.cosmos.datahub.MonetTerminal;
import io.mitenix.cosmos.datahub.StandIn;
import io.mitenix.cosmos.datahub.messages.actuation.OperationFinished;
import io.mitenix.cosmos.datahub.messages.actuation.OperationStarted;
import io.mitenix.cosmos.datahub.messages.actuation.OrderFinished;
import io.mitenix.cosmos.datahub.messages.actuation.OrderStarted;
import io.mitenix.cosmos.datahub.messages.monitoring.Incident;
import io.mitenix.cosmos.datahub.messages.monitoring.IncidentFinished;
import io.mitenix.cosmos.datahub.messages.universe.ComputerAssertion;
import io.mitenix.cosmos.datahub.messages.universe.CountermeasureAssertion;
import io.mitenix.cosmos.datahub.messages.universe.ModelAssertion;
import io.mitenix.cosmos.datahub.messages.universe.ObservableAssertion;
import io.mitenix.cosmos.wizard.model.Actuation;
import io.mitenix.standin.messaging.Messaging;

import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import static io.mitenix.cosmos.wizard.box.Wizards.await;
import static io.mitenix.cosmos.wizard.box.Wizards.listen;
import static io.mitenix.cosmos.wizard.box.Wizards.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WizardCountermeasuresTest {
	private static StandIn standIn;
	private static Messaging messaging;
	private static WizardBox box;
	private static JmsConnector reader;
	private static MonetTerminal publisher;

	@BeforeAll
	static void start() throws Exception {
		// Set before anything starts, so a request to a container that never answers gives up
		// after this short timeout.
		System.setProperty(ConsulAccessor.TimeoutProperty, "2");
		// Each countermeasure has one actuation, except cm4, whose restart is followed by a
		// ticket.
		standIn = StandIn.start(
				new ModelAssertion("hq", "server").target("Computer"),
				computer("pc1"), computer("pc2"), computer("pc3"), computer("pc4"),
				countermeasure("cm1", "cpuHigh", new CountermeasureAssertion.Actuation().id("cm1.restart").name("restart").target("operation")),
				countermeasure("cm2", "diskFull", new CountermeasureAssertion.Actuation().id("cm2.ticket").name("ticket").label("Ticket").target("workorder")
						.notification("Check $observable ($label)").dismissNotification("Solved $observable").channels(List.of("ops:alerts", "ops:oncall"))),
				countermeasure("cm3", "memHigh", new CountermeasureAssertion.Actuation().id("cm3.restart").name("restart").target("operation")),
				new CountermeasureAssertion("hq", "cm4").condition("cpuLow").actuationList(List.of(new CountermeasureAssertion.Actuation().id("cm4.restart").name("restart").target("operation").tries(1).tryInterval(60),
								new CountermeasureAssertion.Actuation().id("cm4.ticket").name("ticket").label("Ticket").target("workorder").tries(1).tryInterval(60))));
		// The box is pointed at this messaging port with the same token, so channel notifications
		// can be read back here.
		messaging = new Messaging(0, "secret");
		box = Wizards.start(standIn, "wizard-countermeasures", "amidas_url=http://localhost:" + messaging.port(), "amidas_token=secret");
		reader = standIn.connector("countermeasures-reader");
		publisher = standIn.terminal("countermeasures-publisher");
	}

	/**
	 * The "restart" operation under activity "monitor" matches the service id "monitor#restart"
	 * registered in the first test.
	 */
	private static ObservableAssertion computer(String id) {
		return new ComputerAssertion("hq", id).model("server").operationList(List.of(new ObservableAssertion.Operation().name("restart").activity("monitor")));
	}

	/**
	 * Every actuation built here gets one try and a try interval of 60.
	 */
	private static CountermeasureAssertion countermeasure(String id, String condition, CountermeasureAssertion.Actuation actuation) {
		return new CountermeasureAssertion("hq", id).condition(condition).actuationList(List.of(actuation.tries(1).tryInterval(60)));
	}

	@AfterAll
	static void stop() throws Exception {
		box.stop();
		reader.stop();
		messaging.stop();
		standIn.close();
	}

	@Test
	void an_incident_runs_its_consul_operation_on_the_container_and_the_datamart_shows_it_finished() throws Exception {
		JmsConnector container = standIn.connector("consul-pc1");
		// Only pc1 gets an attendant; it always reports success.
		new ConsulService(container, "pc1").register("monitor#restart", new RequestAttendant() {
			public String id() {
				return "monitor#restart";
			}

			public RequestResult responseTo(Message request) {
				return new RequestResult(true, "restarted");
			}

			public boolean isAvailable(Message parameters) {
				return true;
			}
		});
		MessageConsumer started = listen(reader, "actuation.OperationStarted");
		MessageConsumer finished = listen(reader, "actuation.OperationFinished");
		publisher.publish(new Incident("test").id("i1").name("cpuHigh").observable("pc1"));

		OperationStarted operationStarted = new OperationStarted(next(started, 10_000));
		while (!"pc1".equals(operationStarted.observable())) operationStarted = new OperationStarted(next(started, 10_000));
		assertEquals("cm1.restart", operationStarted.actuation());
		OperationFinished operationFinished = new OperationFinished(next(finished, 10_000));
		while (!"pc1".equals(operationFinished.observable())) operationFinished = new OperationFinished(next(finished, 10_000));
		assertEquals(operationStarted.id(), operationFinished.id());
		assertTrue(await(() -> box.datamart().actuationsOf("pc1") != null && box.datamart().actuationsOf("pc1").get(0).state() == Actuation.State.Finished));
		// Stopped so the pc1 service does not outlive this test.
		container.stop();
	}

	@Test
	void an_order_is_started_and_notified_to_each_channel_and_the_incident_finished_dismisses_it() throws Exception {
		MessageConsumer started = listen(reader, "actuation.OrderStarted");
		MessageConsumer finished = listen(reader, "actuation.OrderFinished");
		publisher.publish(new Incident("test").id("i2").name("diskFull").observable("pc2"));

		OrderStarted order = new OrderStarted(next(started, 10_000));
		assertEquals("cm2.ticket", order.actuation());
		// "ops:oncall" is read as channel "oncall" of "ops". $observable and $label become "pc2"
		// and "Ticket".
		assertTrue(await(() -> messaging.messages("ops", "oncall").size() == 1));
		assertEquals(List.of("Check pc2 (Ticket)"), messaging.messages("ops", "alerts"));
		assertTrue(await(() -> box.datamart().actuationsOf("pc2") != null));

		// Finishing the incident with the same id dismisses the order and sends the dismiss
		// notification as the second message on "alerts".
		publisher.publish(new IncidentFinished("test").id("i2").name("diskFull").observable("pc2"));
		assertEquals(order.id(), new OrderFinished(next(finished, 10_000)).id());
		assertTrue(await(() -> box.datamart().actuationsOf("pc2").get(0).state() == Actuation.State.Finished));
		assertTrue(await(() -> messaging.messages("ops", "alerts").size() == 2));
		assertEquals("Solved pc2", messaging.messages("ops", "alerts").get(1));
	}

	@Test
	void a_container_that_does_not_answer_fails_the_operation_and_schedules_a_retry() throws Exception {
		publisher.publish(new Incident("test").id("i3").name("memHigh").observable("pc3"));
		// pc3 has no attendant, so the operation of cm3.restart fails and exactly one agenda entry
		// for it is expected.
		assertTrue(await(() -> box.agenda().countermeasure().all(o -> o.equals("pc3"), i -> i.equals("cm3"), a -> a.equals("cm3.restart"), t -> t == 1, s -> true).size() == 1));
	}

	@Test
	void the_minute_trigger_times_out_a_due_future_whose_tries_are_spent_and_schedules_the_next_actuation() throws Exception {
		// After second 50 the test waits into the next minute, so the scheduled minute trigger
		// does not run in the middle of it.
		if (Instant.now().getEpochSecond() % 60 > 50) Thread.sleep(10_000);
		// Timed out now, so the entry is already due when the trigger runs.
		box.agenda().create().countermeasure("pc4", "cm4", "cm4.restart", 1, null).timeout(Instant.now()).save();
		JobKey trigger = JobKey.jobKey("AgendaServiceTrigger");
		// Several boxes may share the JVM, so only the scheduler whose trigger holds this very box
		// is fired, at once rather than on the minute.
		for (Scheduler scheduler : new StdSchedulerFactory().getAllSchedulers())
			if (scheduler.checkExists(trigger) && scheduler.getJobDetail(trigger).getJobDataMap().get("box") == box) scheduler.triggerJob(trigger);

		// The spent restart must give way to the next actuation, cm4.ticket, and leave the agenda.
		assertTrue(await(() -> box.agenda().countermeasure().countermeasure("pc4", "cm4", "cm4.ticket", 0, null) != null));
		assertNull(box.agenda().countermeasure().countermeasure("pc4", "cm4", "cm4.restart", 1, null));
	}
}
