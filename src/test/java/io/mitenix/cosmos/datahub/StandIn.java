package io.mitenix.cosmos.datahub;

import io.mitenix.alexandria.Scale;
import io.mitenix.alexandria.Timetag;
import io.mitenix.alexandria.datalake.file.FileDatalake;
import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.ingestion.EventSession;
import io.mitenix.alexandria.ingestion.SessionHandler;
import io.mitenix.alexandria.jms.ConnectionConfig;
import io.mitenix.alexandria.sealing.EventSessionSealer;
import io.mitenix.alexandria.terminal.JmsConnector;
import io.mitenix.standin.datahub.Datahub;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Test setup: the stand-in datahub on a free localhost port over a temporary datalake, seeded
 * before start with the given events (sealed into tubs universe.<type>/<ss>/<day>.zim), and
 * connectors and terminals on it. Close it to stop them and the datahub and delete its folder.
 */
public class StandIn implements AutoCloseable {
	public final File datalake;
	public final String url;
	private final Datahub datahub;
	private final List<JmsConnector> connectors = new ArrayList<>();

	private StandIn(File datalake) throws Exception {
		this.datalake = datalake;
		// Port 0 lets the datahub choose a free port; url is read back from it.
		this.datahub = new Datahub("tcp://localhost:0", datalake, null, null).start();
		this.url = datahub.url();
	}

	public static StandIn start(MessageEvent... universe) throws Exception {
		File folder = Files.createTempDirectory("standin").toFile();
		File datalake = new File(folder, "datalake");
		File stage = new File(folder, "stage");
		EventSession session = new SessionHandler(stage).createEventSession();
		// Each event goes to tank universe.<type>, under its ss, in the day-scale timetag of its
		// ts.
		for (MessageEvent event : universe)
			session.put("universe." + event.type(), event.ss(), Timetag.of(event.ts(), Scale.Day), Event.Format.Message, event);
		// The session is closed before sealing so every event put is written to the stage.
		session.close();
		// Sealing happens before the datahub is started, so the datahub serves a datalake that
		// already holds the universe.
		new EventSessionSealer(new FileDatalake(datalake), stage, new File(folder, "tmp"), new File(folder, "treated")).seal();
		return new StandIn(datalake);
	}

	public JmsConnector connector(String clientId) {
		JmsConnector connector = new JmsConnector(new ConnectionConfig(url, null, null, clientId, null, null, null, null), null);
		connector.start();
		connectors.add(connector);
		return connector;
	}

	public MonetTerminal terminal(String clientId) {
		return new MonetTerminal(connector(clientId));
	}

	@Override
	public void close() throws Exception {
		// Connectors are stopped before the datahub they are connected to.
		connectors.forEach(JmsConnector::stop);
		datahub.stop();
		// Deletes the whole temporary folder, stage, tmp and treated included, not only the
		// datalake.
		FileUtils.deleteDirectory(datalake.getParentFile());
	}
}
