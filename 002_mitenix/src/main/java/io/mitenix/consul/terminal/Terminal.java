/*
 * Connects one consul to the datahub over JMS. start connects, retrying until it succeeds, then
 * loads the master datamarts filtered to this consul's assertion types, then opens the
 * ConsulService on the connector's client id. Events are published through the ObserverTerminal,
 * and datalake asks a remote service where the event store is. service() returns null until start
 * has run, because the ConsulService is created last.
 */
package io.mitenix.consul.terminal;

import io.mitenix.alexandria.datalake.Datalake;
import io.mitenix.alexandria.datalake.file.FileDatalake;
import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.jms.ConnectionConfig;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.terminal.JmsConnector;
import io.mitenix.alexandria.terminal.remotedatalake.RemoteDatalake;
import io.mitenix.cosmos.datahub.ObserverTerminal;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.messages.universe.ApplianceAssertion;
import io.mitenix.cosmos.datahub.messages.universe.ApplicationAssertion;
import io.mitenix.cosmos.datahub.messages.universe.ApplicationJavaAssertion;
import io.mitenix.cosmos.datahub.messages.universe.ComputerAssertion;
import io.mitenix.cosmos.datahub.messages.universe.HardwareAssertion;
import io.mitenix.cosmos.datahub.messages.universe.ObserverAssertion;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.TextMessage;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.activemq.Service;
import org.apache.activemq.command.ActiveMQTextMessage;

public class Terminal implements Service {
	private final String consulID;
	private final JmsConnector connector;
	private final Map<BiConsumer<?, String>, List<Consumer<Event>>> consumers = new HashMap<>();
	private final ObserverTerminal terminal;
	private ConsulService service;

	public Terminal(String consulID, ConnectionConfig config) {
		this.consulID = consulID;
		this.connector = new JmsConnector(config, null);
		this.terminal = new ObserverTerminal(connector);
	}

	@Override
	public void start() {
		startConnector();
		// Builds the IN list of quoted assertion names, e.g. 'ApplianceAssertion',
		// 'HardwareAssertion', and so on for all six.
		String tanks = String.join(", ",
				quote(ApplianceAssertion.class.getSimpleName()),
				quote(HardwareAssertion.class.getSimpleName()),
				quote(ComputerAssertion.class.getSimpleName()),
				quote(ObserverAssertion.class.getSimpleName()),
				quote(ApplicationAssertion.class.getSimpleName()),
				quote(ApplicationJavaAssertion.class.getSimpleName())
		);
		// Example: consulID "c1" gives "ss LIKE 'c1%' AND type IN (...)", which keeps only those
		// six types whose ss starts with "c1".
		terminal.initDatamarts("ss LIKE '" + consulID + "%' AND type IN (" + tanks + ")");
		// Created only after startConnector returns, so its consumer is opened on a connected
		// session.
		this.service = new ConsulService(connector, connector.clientId());
	}

	private String quote(String simpleName) {
		return "'" + simpleName + "'";
	}

	public MasterDatamart master() {
		return terminal.datamart();
	}

	@Override
	public void stop() {
		connector.stop();
	}

	private void startConnector() {
		// A repeated start skips connecting but still reloads the datamarts and replaces the
		// service.
		if (connector.connection() != null) return;
		// The first attempt runs at once; the loop below waits only before later attempts.
		if (connector.connection() == null) connector.start();
		// Retries every 30 seconds with no limit. An interrupt is logged, keeps the thread's
		// interrupt flag and ends start() with an IllegalStateException.
		while (connector.connection() == null) {
			try {
				Thread.sleep(30 * 1000);
				connector.start();
			} catch (InterruptedException e) {
				Logger.error(e);
				Thread.currentThread().interrupt();
				throw new IllegalStateException("Interrupted while connecting to the datahub", e);
			}
		}
	}

	public ConsulService service() {
		return service;
	}

	public JmsConnector connector() {
		return connector;
	}

	public void publish(Event event) {
		terminal.publish(event);
	}

	public void publish(Event first, Event... others) {
		terminal.publish(first, others);
	}

	public void publish(Event[] events) {
		terminal.publish(events);
	}

	public void publish(Collection<Event> events) {
		terminal.publish(events);
	}

	public void publish(Stream<Event> events) {
		terminal.publish(events);
	}

	public Datalake datalake() {
		try {
			// Waits up to 5 seconds; a null reply, checked next, gives a null datalake.
			Message message = connector.requestResponse("service.ness.datalake.eventstore", request("Datalake"), 5, TimeUnit.SECONDS);
			if (message == null) return null;
			// A reply that is not a TextMessage throws ClassCastException, which is not caught
			// here.
			String path = ((TextMessage) message).getText();
			if (path == null) return null;
			// The reply text is a filesystem path; if it exists locally the store is read as
			// files, otherwise events come remotely over the same connector.
			return new File(path).exists() ?
					new FileDatalake(new File(path)) :
					new RemoteDatalake(connector);
		} catch (JMSException e) {
			Logger.error(e);
			return null;
		}
	}

	private Message request(String type) {
		return request(type, Collections.emptyMap());
	}

	/**
	 * The body is the text form of an alexandria Message of this type with each attribute set; the
	 * one-argument overload sends the type alone.
	 */
	private Message request(String type, Map<String, String> attributes) {
		try {
			ActiveMQTextMessage m = new ActiveMQTextMessage();
			io.mitenix.alexandria.message.Message message = new io.mitenix.alexandria.message.Message(type);
			attributes.forEach(message::set);
			m.setText(message.toString());
			return m;
		} catch (Exception e) {
			// Any failure, checked or not, is rethrown as an unchecked exception.
			throw new RuntimeException(e);
		}
	}
}
