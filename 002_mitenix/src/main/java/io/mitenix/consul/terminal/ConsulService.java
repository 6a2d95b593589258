/*
 * Answers request messages that arrive on the queue "service.consul.<clientId>.request" by passing
 * each one to the RequestAttendant registered under the message's "request" string property. A
 * message with the boolean "availability" property set is handled differently: it gets back the
 * ids of every attendant whose key starts with that property and that reports itself available.
 * Each reply is JSON text that carries the incoming correlation id and goes to the incoming
 * JMSReplyTo destination from a new thread. The attendant map is a plain HashMap, read in the
 * listener callback and written by register and unregister.
 */
package io.mitenix.consul.terminal;

import io.mitenix.alexandria.Json;
import io.mitenix.alexandria.jms.MessageWriter;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.terminal.Connector;
import io.mitenix.alexandria.terminal.JmsConnector;

import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsulService {
	private final Connector connector;
	/**
	 * Keyed by the exact request name; availability queries match these keys by prefix instead.
	 */
	private final Map<String, RequestAttendant> attendants = new HashMap<>();

	public ConsulService(Connector connector, String clientId) {
		this.connector = connector;
		// The consumer starts in the constructor, so requests can arrive before any attendant is
		// registered; those get the "attendant not found" reply.
		createServiceConsumer("service.consul."+clientId+".request", this::response);
	}

	public void register(String request, RequestAttendant attendant) {
		// A duplicate name is logged and ignored, so the first registration stays in effect.
		if (attendants.containsKey(request)) Logger.error("Request Attendant already register: "+request);
		else attendants.put(request, attendant);
	}

	public void unregister(String request) {
		attendants.remove(request);
	}

	private void response(Message m) {
		try {
			// In JMS an absent boolean property reads as false, so plain requests need no
			// "availability" flag.
			if (m.getBooleanProperty("availability")) availabilityResponse(m);
			else {
				Logger.trace(m.getStringProperty("request"));
				RequestAttendant attendant = attendant(m);
				// An unknown name makes the map return null and gets the Bad Request text; a
				// failed property read gives NullAttendant instead, whose failing RequestResult is
				// serialized.
				if (attendant == null) response(m.getJMSReplyTo(), message(m.getJMSCorrelationID(), "Bad Request: attendant not found"));
				else response(m.getJMSReplyTo(), message(m.getJMSCorrelationID(), Json.toJson(attendant.responseTo(m))));
			}
		} catch (JMSException e) {
			throw new RuntimeException(e);
		}
	}

	private void availabilityResponse(Message m) {
		try {
			String activity = m.getStringProperty("request");
			// Example: with keys "sensor.read" and "sensor.write" and activity "sensor", both
			// attendants are asked isAvailable, and only the ids of those answering true are
			// collected.
			List<String> available = attendants.entrySet().stream().filter(e -> e.getKey().startsWith(activity) && e.getValue().isAvailable(m))
					.map(e -> e.getValue().id()).toList();
			// The result is always marked successful, and the id list may be empty.
			response(m.getJMSReplyTo(), message(m.getJMSCorrelationID(), Json.toJson(new RequestAttendant.RequestResult(true, available))));
		} catch (JMSException e) {
			throw new RuntimeException(e);
		}
	}

	private void response(Destination destination, Message message) {
		// Each reply gets its own thread, so the listener returns without waiting for the send.
		new Thread(() -> serviceResponse(destination, message)).start();
	}

	/**
	 * Copies the request's correlation id onto the reply so the requester can match the two; a
	 * JMSException is logged and yields null.
	 */
	private Message message(String messageId, String response) {
		try {
			Message msg = MessageWriter.write(response);
			msg.setJMSCorrelationID(messageId);
			return msg;
		} catch (JMSException e) {
			Logger.error(e);
			return null;
		}
	}

	private RequestAttendant attendant(Message m) {
		try {
			return attendants.get(m.getStringProperty("request"));
		} catch (JMSException e) {
			Logger.error(e);
			return RequestAttendant.NullAttendant;
		}
	}

	private void serviceResponse(Destination destination, Message message) {
		// Try-with-resources closes the producer after its single send.
		try (MessageProducer producer = session().createProducer(destination)) {
			producer.send(message);
		} catch (JMSException e) {
			Logger.error(e);
		}
	}

	private synchronized void createServiceConsumer(String path, MessageListener listener) {
		try {
			// A null selector accepts every message; the noLocal flag true keeps messages sent on
			// this same connection from reaching this consumer.
			MessageConsumer serviceConsumer = session().createConsumer(session().createQueue(path), null, true);
			serviceConsumer.setMessageListener(listener);
		} catch (JMSException e) {
			Logger.error(e);
		}
	}

	public Session session() {
		// The Connector given to the constructor must be a JmsConnector; any other type throws
		// ClassCastException here.
		return ((JmsConnector)connector).session();
	}
}
