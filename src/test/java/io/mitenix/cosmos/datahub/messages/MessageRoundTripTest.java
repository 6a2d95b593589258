package io.mitenix.cosmos.datahub.messages;

import io.mitenix.alexandria.message.MessageReader;
import io.mitenix.cosmos.datahub.measurements.monitoring.Computer;
import io.mitenix.cosmos.datahub.messages.actuation.OrderStarted;
import io.mitenix.cosmos.datahub.messages.monitoring.Status;
import io.mitenix.cosmos.datahub.messages.staff.Operation;
import io.mitenix.cosmos.datahub.messages.universe.ModelAssertion;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MessageRoundTripTest {

	@Test
	void typedEventsReadBackFromTheirTextGiveEveryField() {
		OrderStarted order = new OrderStarted("cosmos").id("o-1").code("C7").category(OrderStarted.Category.Corrective)
				.incidents(List.of("i1", "i2")).outsourcing(new OrderStarted.Outsourcing().recipient("ops@acme").cc(List.of("a@acme", "b@acme")));
		// Added after the setter: the list stays live and keeps duplicates, so the text must carry
		// "i1" twice, in order.
		order.incidents().add("i1");
		OrderStarted order2 = OrderStarted.fromString(order.toString());
		assertEquals(order.toMessage(), order2.toMessage());
		assertEquals(List.of("i1", "i2", "i1"), order2.incidents());
		assertEquals(List.of("a@acme", "b@acme"), order2.outsourcing().cc());
		assertEquals(OrderStarted.Category.Corrective, order2.category());
		assertEquals(order.ts(), order2.ts());

		Status status = new Status("pc1").observable("pc1").signals(List.of("cpu.high", "disk.full"));
		Status status2 = Status.fromString(status.toString());
		assertEquals(List.of("cpu.high", "disk.full"), status2.signals());
		assertEquals(status.toMessage(), status2.toMessage());

		// Milliseconds in the timestamp check that ts keeps sub-second precision.
		Computer computer = new Computer("pc1", "cpu", Instant.parse("2026-12-12T10:15:30.123Z")).usageCPU(42.5).temperatureKernel(61).applicationsUnknown(3);
		Computer computer2 = new Computer(new MessageReader(computer.toMessageEvent().toString()).next());
		assertArrayEquals(computer.values(), computer2.values());
		assertArrayEquals(computer.magnitudes(), computer2.magnitudes());
		assertEquals(computer.ts(), computer2.ts());
		// ss joins the first argument and the sensor as "pc1?sensor=cpu".
		assertEquals("pc1?sensor=cpu", computer2.ss());
	}

	@Test
	void componentListsClearedOrSetByIndexKeepTheTextInStep() {
		Operation operation = new Operation("pc1").operation("restart");
		operation.parameterList().addAll(List.of(new Operation.Parameter().name("a"), new Operation.Parameter().name("b")));
		// Replacing by index must change the text too, giving "c", "b".
		operation.parameterList().set(0, new Operation.Parameter().name("c"));
		assertEquals(List.of("c", "b"), Operation.fromString(operation.toString()).parameterList().stream().map(Operation.Parameter::name).toList());
		operation.parameterList().clear();
		assertTrue(Operation.fromString(operation.toString()).parameterList().isEmpty());

		ModelAssertion.Profile profile = new ModelAssertion.Profile();
		profile.variableList().add(new ModelAssertion.Profile.Variable().name("load"));
		ModelAssertion model = new ModelAssertion("pc1", "m1").profile(profile);
		// Cleared after the profile is attached, and the model's text is still expected to show no
		// variables.
		profile.variableList().clear();
		assertTrue(ModelAssertion.fromString(model.toString()).profile().variableList().isEmpty());
	}

}
