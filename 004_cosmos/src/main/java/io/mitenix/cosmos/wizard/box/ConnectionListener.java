/*
 * Turns broker connection events into online and offline status messages for observables. start
 * subscribes to the ActiveMQ connection advisory topic: a connect publishes the "online" signal
 * for the client's observable and its observer and records the connection, and a disconnect
 * publishes empty signals for the observable and everything contained in it. One minute after
 * start, a single pass compares the recorded connections with each computer's latest "online" shot
 * and publishes corrections. stop writes the recorded connections to the wizard connections file.
 */
package io.mitenix.cosmos.wizard.box;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.terminal.JmsConnector;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Computer;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.datahub.messages.monitoring.Status;
import io.mitenix.sumus.chronos.Shot;
import io.mitenix.sumus.chronos.State;

import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.activemq.advisory.AdvisorySupport;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ConnectionInfo;
import org.apache.activemq.command.RemoveInfo;

public class ConnectionListener {

	public static final String SIGNAL = "online";
	private final WizardBox box;
	private final JmsConnector connector;
	private final File connectionsFile;
	/**
	 * Maps a broker connection id to the client id sent at connect; the disconnect handler
	 * receives only the connection id, so this map is its way back to the observable.
	 */
	private final Map<String, String> connections;
	/**
	 * A single daemon thread handles advisories one at a time in arrival order and does not keep
	 * the JVM alive.
	 */
	private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "ConnectionListener");
		thread.setDaemon(true);
		return thread;
	});

	public ConnectionListener(WizardBox box, JmsConnector connector) {
		this.connections = new ConcurrentHashMap<>();
		this.box = box;
		this.connector = connector;
		this.connectionsFile = box.archetype().datamarts().wizard().connections();
	}

	public void start() {
		try {
			MessageConsumer consumer = connector.session().createConsumer(AdvisorySupport.getConnectionAdvisoryTopic());
			consumer.setMessageListener((message) -> {
				ActiveMQMessage aMsg = (ActiveMQMessage) message;
				// Any other advisory data structure is handled as a disconnect and cast to
				// RemoveInfo.
				if (aMsg.getDataStructure() instanceof ConnectionInfo) registerConnect(aMsg);
				else registerDisconnect(aMsg);
			});
			ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
			executor.schedule(this::refreshConnections, 1, TimeUnit.MINUTES);
			// shutdown still lets the already scheduled refresh run once, after which the thread
			// ends; the refresh is not repeated.
			executor.shutdown();
		} catch (JMSException e) {
			Logger.error(e);
		}
	}

	private void refreshConnections() {
		// Snapshot of connected client ids, compared against computer ids below.
		HashSet<String> connectedIds = new HashSet<>(this.connections.values());
		box.master().computers().forEach(c -> {
			try {
				refresh(c, connectedIds);
			} catch (MasterDatamart.ReelNotAvailableException ignored) {
			}
		});
	}

	private void refresh(Computer c, HashSet<String> connectedIds) throws MasterDatamart.ReelNotAvailableException {
		// Publishes only on disagreement, judged by the first shot from lastShots: a connected
		// computer with no shot or an Off shot goes online with its observer, and an unconnected
		// one with no shot or an On shot goes offline with its components.
		List<Shot> shots = box.master().statusReel(c.id()).lastShots(SIGNAL);
		if (connectedIds.contains(c.id())) {
			if (shots.isEmpty() || State.Off.equals(shots.get(0).state)) {
				publishStatus(c, List.of(SIGNAL));
				publishStatus(c.observer(), List.of(SIGNAL));
			}
		} else {
			if (shots.isEmpty() || State.On.equals(shots.get(0).state)) {
				publishStatus(c, List.of());
				componentsOf(c).forEach(cm -> publishStatus(cm, List.of()));
			}
		}
	}

	private void registerConnect(ActiveMQMessage aMsg) {
		// Runs on this listener's events thread so the JMS listener callback returns without waiting
		// on datamart lookups or publishing; connects and disconnects are handled in arrival order.
		events.execute(() -> {
			ConnectionInfo info = (ConnectionInfo) aMsg.getDataStructure();
			final Observable observable = box.master().observable(info.getClientId());
			if (observable != null) {
				publishStatus(observable, List.of(SIGNAL));
				publishStatus(observable.observer(), List.of(SIGNAL));
			}
			connections.put(info.getConnectionId().getValue(), info.getClientId());
		});
	}

	private void registerDisconnect(ActiveMQMessage aMsg) {
		events.execute(() -> {
			String connId = ((RemoveInfo) aMsg.getDataStructure()).getObjectId().toString();
			Observable observable = box.master().observable(connections.get(connId));
			publishStatus(observable, List.of());
			componentsOf(observable).forEach(o -> publishStatus(o, List.of()));
			connections.remove(connId);
		});
	}

	/**
	 * Includes direct and indirect components: with a sensor in a rack in a room,
	 * componentsOf(room) returns both the rack and the sensor.
	 */
	private List<Observable> componentsOf(Observable observable) {
		return box.master().observables().filter(o -> isComponent(observable, o)).collect(Collectors.toList());
	}

	private boolean isComponent(Observable container, Observable o) {
		for (Observable candidate = o.container(); candidate != null; candidate = candidate.container()) {
			if (candidate.equals(container)) return true;
		}
		return false;
	}

	public void stop() {
		try {
			// One line per connection as connection id, a tab, then client id, joined by newlines
			// with none after the last.
			Files.writeString(connectionsFile.toPath(), connections.entrySet().stream().map(e -> e.getKey() + '\t' + e.getValue()).collect(Collectors.joining("\n")));
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	private void publishStatus(Observable observable, List<String> signals) {
		// A null observable, such as a client id unknown to the master datamart, is skipped; an
		// empty signal list is what the offline cases publish.
		if (observable == null) return;
		box.terminal.publish(new Status("wizard").observable(observable.id()).group(SIGNAL).signals(signals));
	}
}
