package io.mitenix.cosmos.datahub.datamarts.master.mounters;

import io.mitenix.alexandria.terminal.StubConnector;
import io.mitenix.cosmos.datahub.MonetTerminal;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamartImpl;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Appliance;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure;
import io.mitenix.cosmos.datahub.messages.universe.ApplianceAssertion;
import io.mitenix.cosmos.datahub.messages.universe.ApplicationAssertion;
import io.mitenix.cosmos.datahub.messages.universe.CountermeasureAssertion;
import io.mitenix.cosmos.datahub.messages.universe.PlaceAssertion;
import io.mitenix.ness.master.Datamart;
import io.mitenix.ness.master.model.Entity;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Live assertions mounted into the master datamart keep the types the entities read.
 */
class TypedAttributesMountTest {

	@Test
	void mountedAttributesHaveTheTypesTheEntitiesRead() {
		MasterDatamartImpl datamart = new MasterDatamartImpl(new StubConnector("test"), new MonetTerminal.DatamartsRetryConfig());
		// The place's time offset of 2 must come back as the Integer 2.
		datamart.mount(new PlaceAssertion("test", "madrid").timeOffset(2).area("spain"));
		CountermeasureAssertion countermeasure = new CountermeasureAssertion("test", "restart");
		countermeasure.actuationList().add(new CountermeasureAssertion.Actuation().id("a1").tries(3).tryInterval(60).channels(List.of("ops:alerts")));
		datamart.mount(countermeasure);
		// With two pids the entity's pid() is expected to give the first, 42. The instant is
		// expected back as a LocalDateTime with the same clock reading, 03:04:05.
		datamart.mount(new ApplicationAssertion("test", "app1").pids(List.of(42, 43)).startingTime(Instant.parse("2026-01-02T03:04:05Z")));

		assertEquals(Integer.valueOf(2), datamart.place("madrid").timeOffset());
		Countermeasure.Actuation actuation = datamart.countermeasure("restart").actuationList().get(0);
		assertEquals(Integer.valueOf(3), actuation.tries());
		assertEquals(Integer.valueOf(60), actuation.tryInterval());
		assertEquals(List.of("ops:alerts"), actuation.channels());
		assertEquals(Integer.valueOf(42), datamart.application("app1").pid());
		assertEquals(LocalDateTime.parse("2026-01-02T03:04:05"), datamart.application("app1").startingTime());
	}

	@Test
	void listenersSeeTheEntityAsEachEventLeftItInTheOrderOfTheEvents() {
		MasterDatamartImpl datamart = new MasterDatamartImpl(new StubConnector("test"), new MonetTerminal.DatamartsRetryConfig());
		// Copy-on-write because the listener may add from another thread than the test's.
		List<String> seen = new CopyOnWriteArrayList<>();
		datamart.addEntityListener(new Datamart.EntityListener() {
			public void onCreate(Entity entity) {
				// The 50 ms pause in onCreate would let "update b" overtake "create a" if the
				// events were delivered out of order.
				LockSupport.parkNanos(50_000_000);
				seen.add("create " + ((Appliance) entity).label());
			}

			public void onUpdate(Entity entity) {
				seen.add("update " + ((Appliance) entity).label());
			}

			public void onRemove(Entity entity) {
			}
		});
		datamart.mount(new ApplianceAssertion("test", "sw1").label("a"));
		// The same id "sw1" again, so this mount is an update of the entity created above.
		datamart.mount(new ApplianceAssertion("test", "sw1").label("b"));
		assertEquals(List.of("create a", "update b"), seen);
	}
}
