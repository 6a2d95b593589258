package io.mitenix.cosmos.datahub;

import io.mitenix.alexandria.datalake.Datalake;
import io.mitenix.alexandria.datalake.file.FileDatalake;
import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.measurement.MeasurementEvent;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.event.resource.ResourceEvent;
import io.mitenix.alexandria.jms.MessageWriter;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;
import io.mitenix.alexandria.terminal.Connector;
import io.mitenix.alexandria.terminal.JmsConnector;
import io.mitenix.alexandria.terminal.remotedatalake.RemoteDatalake;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamartImpl;

import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The datahub terminal: publishes events to their tank's topic, subscribes to tanks, loads the
 * master datamart and keeps it current with what the datahub announces.
 */
public class MonetTerminal {
	public static final String DatalakeQueue = "service.ness.datalake.eventstore";
	public static final String SealQueue = "service.ness.datalake.seal";
	public static final String LastSealQueue = "service.ness.datalake.lastseal";
	/**
	 * The datahub sends on this topic every universe assertion it stores (string properties type
	 * and ss, so a source selector works as a JMS selector) ...
	 */
	public static final String AssertionsTopic = "service.ness.datamarts.assertions";
	/**
	 * ... and on this one the "<type>\0<id>" texts of changed timelines and reels.
	 */
	public static final String NotificationsTopic = "service.ness.datamarts.notifications";

	/**
	 * The datamart receives this instance in initDatamarts, so change these fields before that
	 * call.
	 */
	public static class DatamartsRetryConfig {
		public long initialTimeoutAmount = 10;
		public int maxAttempts = 3;
		public TimeUnit timeoutUnit = TimeUnit.SECONDS;
		public double timeoutMultiplier = 2;
	}

	protected final Connector connector;
	protected final DatamartsRetryConfig datamartsRetryConfig = new DatamartsRetryConfig();
	private MasterDatamartImpl datamart;
	private Session producerSession;
	private MessageProducer producer;

	public MonetTerminal(Connector connector) {
		this.connector = connector;
	}

	public void initDatamarts() {
		initDatamarts(null);
	}

	/**
	 * Listens for assertions and notifications before the download so that nothing announced
	 * meanwhile is missed; the datamart mounts them once its init is done.
	 */
	public void initDatamarts(String sourceSelector) {
		MasterDatamartImpl datamart = new MasterDatamartImpl(connector, datamartsRetryConfig);
		// The lambdas capture the local datamart, which can mount messages before the field below
		// is assigned. Without a JmsConnector, listen does nothing and no updates arrive.
		listen(AssertionsTopic, sourceSelector, m -> datamart.mount(new MessageEvent(new MessageReader(m.getText()).next())));
		// Notifications take no selector, so every changed timeline and reel is reported, whatever
		// the source.
		listen(NotificationsTopic, null, m -> datamart.handleDatahubNotification(m.getText()));
		// The field stays null until init returns, so datamart() returns null until then.
		this.datamart = datamart.init(sourceSelector);
	}

	public MasterDatamart datamart() {
		return datamart;
	}

	/**
	 * A FileDatalake when the datahub's folder exists on this host, else a RemoteDatalake; null
	 * when the datahub does not answer.
	 */
	public Datalake datalake() {
		try {
			// Waits five seconds. A timeout gives a null reply and so a null datalake.
			jakarta.jms.Message reply = connector.requestResponse(DatalakeQueue, request(new Message("Datalake")), 5, TimeUnit.SECONDS);
			if (reply == null) return null;
			String path = ((TextMessage) reply).getText();
			if (path == null) return null;
			return new File(path).exists() ? new FileDatalake(new File(path)) : new RemoteDatalake((JmsConnector) connector);
		} catch (JMSException e) {
			Logger.error(e);
			return null;
		}
	}

	/**
	 * The instant of the datahub's last seal; the epoch when it has none or does not answer.
	 */
	public Instant requestLastSeal() {
		try {
			jakarta.jms.Message reply = connector.requestResponse(LastSealQueue, request(new Message("LastSeal")), 10, TimeUnit.SECONDS);
			// The reply text must be an ISO-8601 instant. A parse failure is caught below and
			// gives the epoch, like no answer at all.
			if (reply != null) return Instant.parse(((TextMessage) reply).getText());
			Logger.warn("Datahub did not answer the last seal");
		} catch (Exception e) {
			Logger.error(e);
		}
		return Instant.EPOCH;
	}

	/**
	 * Returns when the datahub has sealed (or after a minute without answer).
	 */
	public void requestSeal() {
		// Blocks the caller for up to one minute.
		if (connector.requestResponse(SealQueue, request(new Message("Seal")), 1, TimeUnit.MINUTES) == null)
			Logger.warn("Datahub did not answer the seal request");
	}

	public void publish(Event event) {
		send(tankOf(event), textOf(event));
	}

	/**
	 * Publishes event first, then events in array order.
	 */
	public void publish(Event event, Event... events) {
		publish(event);
		publish(events);
	}

	public void publish(Event[] events) {
		Arrays.stream(events).forEach(this::publish);
	}

	public void publish(Collection<? extends Event> events) {
		events.forEach(this::publish);
	}

	public void publish(Stream<? extends Event> events) {
		events.forEach(this::publish);
	}

	/**
	 * For example io.mitenix.cosmos.datahub.messages.universe.ComputerAssertion gives
	 * universe.ComputerAssertion, and measurements.monitoring.Computer gives monitoring.Computer.
	 */
	public static String tankOf(Event event) {
		// Only the last package segment is used, so event classes from different packages that end
		// in the same segment share a tank.
		String packageName = event.getClass().getPackageName();
		return packageName.substring(packageName.lastIndexOf('.') + 1) + "." + event.type();
	}

	private static String textOf(Event event) {
		// MeasurementEvent is sent through its MessageEvent form, so subscribers read it like any
		// other message. Any other event kind is sent as its toString.
		if (event instanceof MessageEvent) return ((MessageEvent) event).toMessage().toString();
		if (event instanceof MeasurementEvent) return ((MeasurementEvent) event).toMessageEvent().toMessage().toString();
		if (event instanceof ResourceEvent) return resourceMessage((ResourceEvent) event).toString();
		return event.toString();
	}

	/**
	 * A resource event travels as a message with its ss, ts and the resource's text in the
	 * attribute resource.
	 */
	private static Message resourceMessage(ResourceEvent event) {
		try {
			return new Message(event.type()).set("ts", event.ts()).set("ss", event.ss()).set("resource", event.resource().readAsString());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * A durable subscription to the tank's topic; the consumer gets each event mapped from its
	 * message, with the tank. Events whose ts fails the filter (null: none fails) are skipped.
	 */
	protected <T> void subscribe(String tank, String subscriberId, Predicate<Instant> filter, String selector, Function<Message, T> mapper, BiConsumer<T, String> consumer) {
		// Without a JMS session the subscription is skipped with only a log entry. Callers get no
		// exception.
		Session session = session();
		if (session == null) {
			Logger.error("Not connected to the datahub: no subscription to " + tank);
			return;
		}
		try {
			// A durable subscriber named by subscriberId, so the broker keeps the tank's messages
			// while this terminal is away. noLocal is false, so events this terminal publishes are
			// delivered back to it.
			MessageConsumer messageConsumer = session.createDurableSubscriber(session.createTopic(tank), subscriberId, selector, false);
			messageConsumer.setMessageListener(listener(tank, m -> {
				Message message = new MessageReader(m.getText()).next();
				if (filter != null && !filter.test(message.get("ts").asInstant())) return;
				// A failure in the mapper or consumer is caught by the listener and logged, and
				// the message is dropped.
				consumer.accept(mapper.apply(message), tank);
			}));
		} catch (JMSException e) {
			Logger.error(e);
		}
	}

	private void listen(String topic, String selector, TextConsumer consumer) {
		Session session = session();
		if (session == null) return;
		try {
			// A plain consumer, not durable, so messages sent while it is not listening are lost.
			// This is why initDatamarts opens these listeners before the download.
			session.createConsumer(session.createTopic(topic), selector).setMessageListener(listener(topic, consumer));
		} catch (JMSException e) {
			Logger.error(e);
		}
	}

	private static MessageListener listener(String topic, TextConsumer consumer) {
		// Catches every Throwable, so nothing thrown by a handler reaches the JMS provider. The
		// failed message is logged and not retried here.
		return m -> {
			try {
				// A message that is not a TextMessage fails here with ClassCastException, which is
				// caught and logged below.
				consumer.accept((TextMessage) m);
			} catch (Throwable e) {
				Logger.error("Could not handle a message of " + topic + ": " + e.getMessage(), e);
			}
		};
	}

	private Session session() {
		return connector instanceof JmsConnector ? ((JmsConnector) connector).session() : null;
	}

	/**
	 * Sends on a session of its own, as the shared one delivers to listeners on another thread.
	 */
	private synchronized void send(String topic, String text) {
		if (!(connector instanceof JmsConnector) || ((JmsConnector) connector).connection() == null) {
			Logger.error("Not connected to the datahub: event to " + topic + " not published");
			return;
		}
		try {
			// Created lazily on the first send. The producer has no destination, so each send
			// names its topic.
			if (producerSession == null) {
				producerSession = ((JmsConnector) connector).connection().createSession(false, Session.AUTO_ACKNOWLEDGE);
				producer = producerSession.createProducer(null);
			}
			producer.send(producerSession.createTopic(topic), producerSession.createTextMessage(text));
		} catch (JMSException e) {
			Logger.error(e);
		}
	}

	protected static jakarta.jms.Message request(Message message) {
		try {
			return MessageWriter.write(message.toString());
		} catch (JMSException e) {
			throw new RuntimeException(e);
		}
	}

	private interface TextConsumer {
		void accept(TextMessage message) throws Exception;
	}
}
