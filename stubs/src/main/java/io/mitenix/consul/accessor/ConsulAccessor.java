// Stand-in for the consul accessor: the client side of a Consul container's ConsulService (requests over the broker, JSON replies).
package io.mitenix.consul.accessor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.mitenix.alexandria.Json;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;
import jakarta.jms.TextMessage;

import java.util.Map;
import java.util.UUID;

import org.apache.activemq.ActiveMQSession;

/**
 * Requests go to the queue service.consul.&lt;target&gt;.request with the string properties request
 * (&lt;activity&gt;#&lt;operation&gt;) and parameters (a JSON object); the reply is the JSON of the
 * container's RequestResult. Waits for it up to the seconds of system property
 * consul.accessor.timeout (default 60).
 */
public class ConsulAccessor implements AutoCloseable {
	public static final String TimeoutProperty = "consul.accessor.timeout";
	private final Session shared;
	private final String target;
	private Session session;
	private TemporaryQueue replies;
	private MessageConsumer consumer;
	private MessageProducer producer;

	public ConsulAccessor(Session session, String target) {
		this.shared = session;
		this.target = target;
	}

	/**
	 * Works on a session of its own (over the shared session's connection), as the shared one also
	 * delivers to listeners and may be used by other threads.
	 */
	public ConsulAccessor open() throws AccessorException {
		if (shared == null) throw new AccessorException("Not connected to the broker");
		try {
			session = shared instanceof ActiveMQSession s ? s.getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE) : shared;
			replies = session.createTemporaryQueue();
			consumer = session.createConsumer(replies);
			producer = session.createProducer(session.createQueue("service.consul." + target + ".request"));
			return this;
		} catch (JMSException e) {
			throw new AccessorException("Cannot reach consul " + target + ": " + e.getMessage());
		}
	}

	public Result requestActivity(String activity, String operation, Map<String, String> params) throws AccessorException {
		if (producer == null) throw new AccessorException("Accessor of consul " + target + " is not open");
		try {
			TextMessage request = session.createTextMessage("");
			request.setStringProperty("request", activity + "#" + operation);
			request.setStringProperty("parameters", Json.toJson(params));
			request.setJMSReplyTo(replies);
			request.setJMSCorrelationID(UUID.randomUUID().toString());
			producer.send(request);
			Message reply = consumer.receive(Long.getLong(TimeoutProperty, 60) * 1000);
			if (reply == null) throw new AccessorException("Consul " + target + " did not answer " + activity + "#" + operation);
			return resultOf(((TextMessage) reply).getText());
		} catch (JMSException e) {
			throw new AccessorException("Request to consul " + target + " failed: " + e.getMessage());
		}
	}

	/**
	 * A reply that is not a RequestResult (e.g. "Bad Request: attendant not found") is a failure
	 * with that text.
	 */
	private static Result resultOf(String text) {
		try {
			JsonObject result = JsonParser.parseString(text).getAsJsonObject();
			JsonElement response = result.get("response");
			String remarks = response == null || response.isJsonNull() ? null : response.isJsonPrimitive() ? response.getAsString() : response.toString();
			return new Result(result.has("success") && result.get("success").getAsBoolean(), remarks);
		} catch (RuntimeException e) {
			return new Result(false, text);
		}
	}

	@Override
	public void close() {
		try {
			if (consumer != null) consumer.close();
			if (producer != null) producer.close();
			if (replies != null) replies.delete();
			if (session != null && session != shared) session.close();
		} catch (JMSException ignored) {
		}
	}

	public record Result(boolean success, String remarks) {
	}

	public static class AccessorException extends Exception {
		public AccessorException(String message) {
			super(message);
		}
	}
}
