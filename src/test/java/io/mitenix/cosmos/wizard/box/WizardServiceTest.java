package io.mitenix.cosmos.wizard.box;

import io.mitenix.alexandria.http.AlexandriaSparkBuilder;
import io.mitenix.alexandria.message.MessageReader;
import io.mitenix.alexandria.terminal.JmsConnector;
import io.mitenix.cosmos.datahub.StandIn;
import io.mitenix.cosmos.datahub.messages.actuation.OperationFinished;
import io.mitenix.cosmos.datahub.messages.actuation.OperationStarted;
import io.mitenix.cosmos.datahub.messages.monitoring.Status;
import io.mitenix.cosmos.datahub.messages.universe.ComputerAssertion;
import io.mitenix.cosmos.datahub.messages.universe.CountermeasureAssertion;
import io.mitenix.cosmos.datahub.messages.universe.ModelAssertion;
import io.mitenix.cosmos.wizard.model.Actuation;

import jakarta.jms.MessageConsumer;
import jakarta.jms.TextMessage;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static io.mitenix.cosmos.wizard.box.Wizards.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WizardServiceTest {
	private static StandIn standIn;
	private static WizardBox box;

	@BeforeAll
	static void start() throws Exception {
		standIn = StandIn.start(
				new ModelAssertion("hq", "server").target("Computer"),
				new ComputerAssertion("hq", "pc1").model("server"),
				new CountermeasureAssertion("hq", "cm1").condition("TRUE")
						.actuationList(List.of(new CountermeasureAssertion.Actuation().id("cm1.ticket").name("ticket").label("Ticket").target("workorder").tries(1).tryInterval(60))));
		box = Wizards.start(standIn, "wizard-service");
	}

	@AfterAll
	static void stop() throws Exception {
		box.stop();
		standIn.close();
	}

	@Test
	void started_then_finished_operation_events_leave_one_finished_operation() throws Exception {
		// srv9 is not declared anywhere, yet its actuations are expected in the datamart.
		box.terminal().publish(new OperationStarted("test").id("op1").observable("srv9").actuation("cm1.restart").name("restart"));
		box.terminal().publish(new OperationFinished("test").id("op1").observable("srv9").actuation("cm1.restart"));
		assertTrue(await(() -> box.datamart().actuationsOf("srv9") != null && box.datamart().actuationsOf("srv9").stream().anyMatch(a -> a.state() == Actuation.State.Finished)));
		// The finished event must update the started operation, not add a second one.
		assertEquals(1, box.datamart().actuationsOf("srv9").size());
	}

	@Test
	void posting_the_run_trigger_of_a_saved_countermeasure_runs_it_once_and_removes_its_file() throws Exception {
		box.agenda().create().countermeasure("pc1", "cm1", "cm1.ticket", 0, null).save();
		String run = box.agenda().countermeasure().countermeasure("pc1", "cm1", "cm1.ticket", 0, null).uri().run();
		File futures = new File(box.configuration().futuresPath(), "countermeasure");
		// Saving writes one file under the futures path; no other future is expected there.
		assertEquals(1, futures.list().length);

		// Posting the run trigger of the saved future to the HTTP port.
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + AlexandriaSparkBuilder.instance().port() + "/" + run))
				.POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());

		assertTrue(await(() -> box.datamart().actuationsOf("pc1") != null && box.datamart().actuationsOf("pc1").stream().anyMatch(a -> a.code().equals("cm1.ticket"))));
		// The pause gives a second run time to show up before exactly one is asserted.
		Thread.sleep(500);
		assertEquals(1, box.datamart().actuationsOf("pc1").stream().filter(a -> a.code().equals("cm1.ticket")).count());
		assertEquals(0, futures.list().length);
	}

	@Test
	void a_client_connecting_with_an_observable_id_publishes_its_online_status() throws Exception {
		// The consumer is created before pc1 connects, so the online status published on connect
		// is not missed.
		JmsConnector observer = standIn.connector("status-reader");
		MessageConsumer statuses = observer.session().createConsumer(observer.session().createTopic("monitoring.Status"));
		// Connecting with an observable id is what publishes the status.
		JmsConnector computer = standIn.connector("pc1");
		try {
			TextMessage message = (TextMessage) statuses.receive(10_000);
			Status status = new Status(new MessageReader(message.getText()).next());
			assertEquals("pc1", status.observable());
			assertEquals("online", status.group());
			assertEquals(List.of("online"), status.signals());
		} finally {
			computer.stop();
			observer.stop();
		}
	}
}
