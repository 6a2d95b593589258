// Stand-in for the datahub program: an embedded ActiveMQ broker, a file datalake of what is published, and the datamart services.
package io.mitenix.standin.datahub;

import io.mitenix.alexandria.Scale;
import io.mitenix.alexandria.Timetag;
import io.mitenix.alexandria.datalake.file.FileDatalake;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;
import io.mitenix.alexandria.sqlpredicate.SqlPredicate;
import io.mitenix.alexandria.sqlpredicate.context.EvaluationContext;
import io.mitenix.alexandria.zim.ZimStream;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;
import jakarta.jms.Topic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;

/**
 * Settings (key=value arguments): url (e.g. tcp://localhost:61616), datalake (folder), user and
 * password (optional). Every event published to a tank topic <domain>.<Type> is appended to the tub
 * <datalake>/<tank>/<source>/<day>.zim. Queue and topic names are those of MonetTerminal.
 */
public class Datahub {
	private static final String DatamartsQueue = "service.ness.datamarts";
	private static final String DatalakeQueue = "service.ness.datalake.eventstore";
	private static final String SealQueue = "service.ness.datalake.seal";
	private static final String LastSealQueue = "service.ness.datalake.lastseal";
	static final String AssertionsTopic = "service.ness.datamarts.assertions";
	private static final String NotificationsTopic = "service.ness.datamarts.notifications";
	private static final String Universe = "universe.";

	private String url;
	private final File datalake;
	private final String user;
	private final String password;
	private final File sealFile;
	private BrokerService broker;
	private Connection connection;
	private Chronos chronos;

	public Datahub(String url, File datalake, String user, String password) {
		this.url = url;
		this.datalake = datalake;
		this.user = user;
		this.password = password;
		this.sealFile = new File(datalake, ".seal");
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> settings = Arrays.stream(args).map(a -> a.split("=", 2)).filter(a -> a.length == 2).collect(Collectors.toMap(a -> a[0], a -> a[1]));
		Datahub datahub = new Datahub(settings.get("url"), new File(settings.get("datalake")), settings.get("user"), settings.get("password")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(datahub::stop));
		datahub.broker.waitUntilStopped();
	}

	public Datahub start() throws Exception {
		datalake.mkdirs();
		chronos = new Chronos(new File(datalake, "chronos"));
		broker = new BrokerService();
		broker.setBrokerName("datahub-" + UUID.randomUUID());
		broker.setPersistent(false);
		broker.setUseJmx(false);
		if (user != null)
			broker.setPlugins(new BrokerPlugin[]{new SimpleAuthenticationPlugin(List.of(new AuthenticationUser(user, password, "users")))});
		TransportConnector connector = broker.addConnector(url);
		broker.start();
		broker.waitUntilStarted();
		url = connector.getConnectUri().toString();
		connection = new ActiveMQConnectionFactory(user, password, broker.getVmConnectorURI()).createConnection();
		connection.start();
		Metamodel.listen(connection);
		Konos.register(connection, datalake);
		// Seals are taken on the session that stores events, so a seal follows what came before it.
		Session tanks = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		listen(tanks, tanks.createTopic("*.*"), this::store);
		listen(tanks, tanks.createQueue(SealQueue), (s, m) -> reply(s, m, s.createTextMessage(seal().toString()), true));
		Session lastSeal = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		listen(lastSeal, lastSeal.createQueue(LastSealQueue), (s, m) -> reply(s, m, s.createTextMessage(lastSeal().toString()), true));
		Session datamarts = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		listen(datamarts, datamarts.createQueue(DatamartsQueue), this::datamarts);
		Session eventstore = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		listen(eventstore, eventstore.createQueue(DatalakeQueue), this::eventstore);
		Logger.info("Datahub started at " + url + " with datalake " + datalake.getAbsolutePath());
		return this;
	}

	/**
	 * The broker's bound address (a port 0 in the setting gives a free one).
	 */
	public String url() {
		return url;
	}

	public void stop() {
		try {
			if (connection != null) connection.close();
			if (broker != null) broker.stop();
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	private interface Handler {
		void handle(Session session, jakarta.jms.Message message) throws Exception;
	}

	/**
	 * A failing request gets a reply with success=false and the error as its text.
	 */
	private static void listen(Session session, jakarta.jms.Destination destination, Handler handler) throws JMSException {
		session.createConsumer(destination).setMessageListener(m -> {
			try {
				handler.handle(session, m);
			} catch (Exception e) {
				Logger.error("Datahub could not handle a message: " + e.getMessage(), e);
				try {
					if (m.getJMSReplyTo() != null) reply(session, m, session.createTextMessage(String.valueOf(e.getMessage())), false);
				} catch (JMSException ex) {
					Logger.error(ex);
				}
			}
		});
	}

	static void reply(Session session, jakarta.jms.Message request, jakarta.jms.Message reply, boolean success) throws JMSException {
		reply.setBooleanProperty("success", success);
		reply.setJMSCorrelationID(request.getJMSCorrelationID());
		MessageProducer producer = session.createProducer(request.getJMSReplyTo());
		producer.send(reply);
		producer.close();
	}

	private static BytesMessage bytes(Session session, byte[] bytes) throws JMSException {
		BytesMessage message = session.createBytesMessage();
		message.writeBytes(bytes);
		message.setIntProperty("size", bytes.length);
		return message;
	}

	static void publish(Session session, String topic, String text, Map<String, String> properties) throws JMSException {
		TextMessage message = session.createTextMessage(text);
		for (Map.Entry<String, String> p : properties.entrySet()) message.setStringProperty(p.getKey(), p.getValue());
		MessageProducer producer = session.createProducer(session.createTopic(topic));
		producer.send(message);
		producer.close();
	}

	/**
	 * Appends the event to its tub; a universe assertion is passed on to the datamarts, and the
	 * timelines and reels it changes are announced.
	 */
	private void store(Session session, jakarta.jms.Message jmsMessage) throws Exception {
		String tank = ((Topic) jmsMessage.getJMSDestination()).getTopicName();
		String text = ((TextMessage) jmsMessage).getText();
		Message message = new MessageReader(text).next();
		MessageEvent event = new MessageEvent(message);
		String source = event.ss().contains("?") ? event.ss().substring(0, event.ss().indexOf("?")) : event.ss();
		File tub = tub(tank, source, Timetag.of(event.ts(), Scale.Day).toString());
		tub.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(tub, true)) {
			ZimStream.write(out, List.of(message));
		}
		if (tank.startsWith(Universe)) publish(session, AssertionsTopic, text, Map.of("type", event.type(), "ss", event.ss()));
		for (String notification : chronos.record(event)) publish(session, NotificationsTopic, notification, Map.of());
	}

	private File tub(String tank, String source, String timetag) {
		return new File(datalake, tank + File.separator + source + File.separator + timetag + FileDatalake.Extension);
	}

	private Instant seal() throws IOException {
		Instant instant = Instant.now();
		Files.writeString(sealFile.toPath(), instant.toString());
		return instant;
	}

	private Instant lastSeal() throws IOException {
		return sealFile.exists() ? Instant.parse(Files.readString(sealFile.toPath()).trim()) : Instant.EPOCH;
	}

	/**
	 * Requests "datamart=master;operation=<op>[;key=value...]"; a sourceSelector is always last and
	 * taken whole.
	 */
	private void datamarts(Session session, jakarta.jms.Message request) throws Exception {
		String text = ((TextMessage) request).getText();
		Map<String, String> parameters = new HashMap<>();
		int selector = text.indexOf(";sourceSelector=");
		if (selector >= 0) parameters.put("sourceSelector", text.substring(selector + ";sourceSelector=".length()));
		for (String parameter : (selector >= 0 ? text.substring(0, selector) : text).split(";")) {
			String[] keyValue = parameter.split("=", 2);
			if (keyValue.length == 2) parameters.put(keyValue[0], keyValue[1]);
		}
		String operation = parameters.getOrDefault("operation", "");
		switch (operation) {
			case "snapshots" -> reply(session, request, session.createTextMessage(String.join(",", snapshots())), true);
			case "entities" -> reply(session, request, bytes(session, entities(parameters.get("timetag"), parameters.get("sourceSelector"))), true);
			case "list-timelines", "list-reels", "list-indicators" ->
					reply(session, request, session.createTextMessage(chronos.list(operation.substring("list-".length()))), true);
			case "get-timeline", "get-reel", "get-indicator" -> {
				File file = chronos.file(operation.substring("get-".length()) + "s", parameters.get("id"), parameters.get("type"));
				if (file == null || !file.exists())
					reply(session, request, session.createTextMessage("Not available: " + parameters.get("id") + " " + parameters.get("type")), false);
				else if ("path".equals(parameters.get("mode"))) reply(session, request, session.createTextMessage(file.getAbsolutePath()), true);
				else reply(session, request, bytes(session, Files.readAllBytes(file.toPath())), true);
			}
			default -> reply(session, request, session.createTextMessage("Unknown operation: " + operation), false);
		}
	}

	static File[] universeTanks(File datalake) {
		File[] tanks = datalake.listFiles(f -> f.isDirectory() && f.getName().startsWith(Universe));
		return tanks == null ? new File[0] : tanks;
	}

	/**
	 * The day timetags of the universe tubs: the snapshot of a day holds the assertions up to it.
	 */
	private List<String> snapshots() {
		return Arrays.stream(universeTanks(datalake))
				.flatMap(t -> Arrays.stream(t.listFiles(File::isDirectory)))
				.flatMap(s -> Arrays.stream(s.list((d, n) -> n.endsWith(FileDatalake.Extension))))
				.map(n -> n.replace(FileDatalake.Extension, "")).distinct().sorted().toList();
	}

	/**
	 * The universe assertions (of the tubs up to the snapshot timetag, if one is given) whose type
	 * and ss the selector (e.g. ss LIKE 'c1%' AND type IN ('ComputerAssertion')) accepts; in ts order.
	 */
	private byte[] entities(String timetag, String selector) throws Exception {
		Predicate<EvaluationContext> predicate = selector == null ? null : SqlPredicate.parse(selector);
		FileDatalake lake = new FileDatalake(datalake);
		List<Message> messages = Arrays.stream(universeTanks(datalake))
				.flatMap(t -> lake.messageStore().tank(t.getName()).content((s, tt) -> timetag == null || !new Timetag(timetag).isBefore(tt)))
				.sorted((a, b) -> a.ts().compareTo(b.ts()))
				.filter(e -> predicate == null || predicate.test(name -> name.equals("type") ? e.type() : name.equals("ss") ? e.ss() : null))
				.map(MessageEvent::toMessage).toList();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZimStream.write(out, messages);
		return out.toByteArray();
	}

	/**
	 * Alexandria messages: Datalake (the folder), Tubs (tank: lines <source>/<timetag>), Tub (tank,
	 * source, timetag: the .zim bytes).
	 */
	private void eventstore(Session session, jakarta.jms.Message request) throws Exception {
		Message message = new MessageReader(((TextMessage) request).getText()).next();
		switch (message.type()) {
			case "Datalake" -> reply(session, request, session.createTextMessage(datalake.getAbsolutePath()), true);
			case "Tubs" -> {
				File tank = new File(datalake, message.get("tank").asString());
				File[] sources = tank.listFiles(File::isDirectory);
				String tubs = sources == null ? "" : Arrays.stream(sources)
						.flatMap(s -> Arrays.stream(s.list((d, n) -> n.endsWith(FileDatalake.Extension))).map(n -> s.getName() + "/" + n.replace(FileDatalake.Extension, "")))
						.collect(Collectors.joining("\n"));
				reply(session, request, session.createTextMessage(tubs), true);
			}
			case "Tub" -> {
				File tub = tub(message.get("tank").asString(), message.get("source").asString(), message.get("timetag").asString());
				if (tub.exists()) reply(session, request, bytes(session, Files.readAllBytes(tub.toPath())), true);
				else reply(session, request, session.createTextMessage("No tub " + tub), false);
			}
			default -> reply(session, request, session.createTextMessage("Unknown request: " + message.type()), false);
		}
	}
}
