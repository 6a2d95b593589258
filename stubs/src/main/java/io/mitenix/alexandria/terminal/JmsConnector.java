// Stand-in for the alexandria framework's JmsConnector: a Connector over an ActiveMQ client connection.
package io.mitenix.alexandria.terminal;

import io.mitenix.alexandria.jms.ConnectionConfig;
import io.mitenix.alexandria.logger.Logger;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQSslConnectionFactory;

public class JmsConnector implements Connector {
	private final ConnectionConfig config;
	private final String clientId;
	private Connection connection;
	private Session session;

	/**
	 * The outbox is accepted but not used: this connector keeps nothing for later, so what cannot
	 * be sent while disconnected is lost.
	 */
	public JmsConnector(ConnectionConfig config, File outbox) {
		this.config = config;
		this.clientId = config.clientId() != null ? config.clientId() : "client-" + UUID.randomUUID();
	}

	/**
	 * Connects once; a failure is logged and leaves connection() null, so callers may call it again.
	 */
	public synchronized void start() {
		if (connection != null) return;
		Connection connection = null;
		try {
			connection = factory().createConnection(config.user(), config.password());
			connection.setClientID(clientId);
			connection.start();
			this.session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			this.connection = connection;
			Logger.info("Connected to datahub at " + config.url() + " as " + clientId);
		} catch (Exception e) {
			Logger.error("Could not connect to datahub at " + config.url() + ": " + e.getMessage());
			close(connection);
		}
	}

	private ActiveMQConnectionFactory factory() throws Exception {
		if (config.keyStore() == null && config.trustStore() == null) return new ActiveMQConnectionFactory(config.url());
		ActiveMQSslConnectionFactory factory = new ActiveMQSslConnectionFactory(config.url());
		if (config.keyStore() != null) {
			factory.setKeyStore(config.keyStore().getAbsolutePath());
			factory.setKeyStorePassword(config.keyStorePassword());
		}
		if (config.trustStore() != null) {
			factory.setTrustStore(config.trustStore().getAbsolutePath());
			factory.setTrustStorePassword(config.trustStorePassword());
		}
		return factory;
	}

	public synchronized void stop() {
		close(connection);
		connection = null;
		session = null;
	}

	private static void close(Connection connection) {
		try {
			if (connection != null) connection.close();
		} catch (JMSException e) {
			Logger.error(e);
		}
	}

	public Connection connection() {
		return connection;
	}

	public Session session() {
		return session;
	}

	@Override
	public String clientId() {
		return clientId;
	}

	/**
	 * Each request gets its own session and temporary reply queue, so concurrent requests do not
	 * share a consumer.
	 */
	@Override
	public Message requestResponse(String path, Message request, long timeout, TimeUnit timeUnit) {
		Connection connection = this.connection;
		if (connection == null) return null;
		Session session = null;
		TemporaryQueue replyQueue = null;
		try {
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			replyQueue = session.createTemporaryQueue();
			MessageConsumer consumer = session.createConsumer(replyQueue);
			request.setJMSReplyTo(replyQueue);
			request.setJMSCorrelationID(UUID.randomUUID().toString());
			MessageProducer producer = session.createProducer(session.createQueue(path));
			producer.send(request);
			Message reply = consumer.receive(Math.max(1, timeUnit.toMillis(timeout)));
			consumer.close();
			return reply;
		} catch (JMSException e) {
			Logger.error("Request to " + path + " failed: " + e.getMessage());
			return null;
		} finally {
			try {
				if (session != null) session.close();
				if (replyQueue != null) replyQueue.delete();
			} catch (JMSException e) {
				Logger.error(e);
			}
		}
	}
}
