// Stand-in for the datahub's Konos JMX bean: recreateDatamart reloads the universe assertions from the datalake and announces them to the running datamarts.
package io.mitenix.standin.datahub;

import io.mitenix.alexandria.datalake.file.FileDatalake;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.logger.Logger;

import jakarta.jms.Connection;
import jakarta.jms.Session;

import javax.management.ObjectName;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Registered as io.mitenix.standin.datahub:type=Konos. The datahub serves the datamart's entities straight from
 * the universe tubs of its datalake; recreateDatamart sends what those tubs now hold (all types, or one assertion
 * type) on the assertions topic, as the datahub does for what is published to it, so running datamarts mount it.
 */
public class Konos implements KonosMBean {
	private final Connection connection;
	private final File datalake;

	public Konos(Connection connection, File datalake) {
		this.connection = connection;
		this.datalake = datalake;
	}

	public static void register(Connection connection, File datalake) throws Exception {
		ObjectName name = new ObjectName("io.mitenix.standin.datahub:type=Konos");
		if (ManagementFactory.getPlatformMBeanServer().isRegistered(name)) ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
		ManagementFactory.getPlatformMBeanServer().registerMBean(new Konos(connection, datalake), name);
	}

	@Override
	public String recreateDatamart(String type) {
		FileDatalake lake = new FileDatalake(datalake);
		List<MessageEvent> events = Arrays.stream(Datahub.universeTanks(datalake))
				.filter(t -> "all".equals(type) || t.getName().equals("universe." + type))
				.flatMap(t -> lake.messageStore().tank(t.getName()).content())
				.sorted((a, b) -> a.ts().compareTo(b.ts())).toList();
		try (Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
			for (MessageEvent event : events)
				Datahub.publish(session, Datahub.AssertionsTopic, event.toMessage().toString(), Map.of("type", event.type(), "ss", event.ss()));
		} catch (Exception e) {
			Logger.error(e);
			return "Datamart not recreated: " + e.getMessage();
		}
		Logger.info("Datamart recreated: " + events.size() + " assertions");
		return "Datamart recreated: " + events.size() + " assertions";
	}
}
