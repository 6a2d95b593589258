package io.mitenix.consul.container.box;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Computer;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observer;
import io.mitenix.standin.datahub.Datahub;
import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;
import jakarta.jms.TextMessage;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.*;

/**
 * One consul container against the stand-in datahub; a client sends requests as ConsulService
 * reads them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConsulContainerTest {
	private static final String ID = "consul-test";
	@TempDir
	static File home;
	private static Datahub datahub;
	private static ContainerBox box;
	private static Connection client;

	@BeforeAll
	static void start() throws Exception {
		String url = "tcp://localhost:" + freePort();
		// The datahub is started first because the box is given its url and started right after.
		datahub = new Datahub(url, new File(home, "datalake"), null, null).start();
		box = (ContainerBox) new ContainerBox(new String[]{"datahub_url=" + url, "datahub_clientId=" + ID, "home=" + home,
				"ip_info_url=http://localhost:" + freePort()}).start();
		client = new ActiveMQConnectionFactory(url).createConnection();
		client.start();
	}

	@AfterAll
	static void stop() throws Exception {
		client.close();
		box.stop();
		datahub.stop();
	}

	@Test
	@Order(1)
	void activityLifecycle() throws Exception {
		assertTrue(request("installActivity", Map.of("activity", "g:a:1.0"), activityJar()).contains("true"));
		// A freshly installed activity is reported as disabled until enableActivity is sent.
		assertEquals("disabled", activities().get("g:a:1.0").getAsString());
		assertTrue(request("enableActivity", Map.of("activity", "g:a:1.0"), null).contains("true"));
		assertEquals("enabled", activities().get("g:a:1.0").getAsString());
		// SleepingActivity writes args.txt to its working directory, so its appearing here shows
		// the activity was launched in activities/g/a.
		File args = new File(home, "activities/g/a/args.txt");
		waitFor(args::exists);
		// The observer is published under the client id with ".consul" appended.
		waitFor(() -> observer() != null && observer().enabledActivities().contains("g:a:1.0"));

		request("updateActivityConfiguration", Map.of("activity", "g:a:1.0", "port", "8080"), null);
		assertEquals("8080", response(request("activityConfiguration", Map.of("activity", "g:a:1.0"), null)).getAsJsonObject().get("port").getAsString());

		assertTrue(request("upgradeActivity", Map.of("activity", "g:a:2.0"), activityJar()).contains("true"));
		// Upgrading replaces 1.0 with 2.0 rather than adding it, and the enabled state carries
		// over.
		assertEquals(Map.of("g:a:2.0", "enabled"), new Gson().fromJson(activities(), Map.class));
		// The configuration set for 1.0 reaches the 2.0 process as its arguments: one "port=8080",
		// joined by spaces.
		waitFor(() -> read(args).equals("port=8080"));

		assertTrue(request("disableActivity", Map.of("activity", "g:a:2.0"), null).contains("true"));
		assertEquals("disabled", activities().get("g:a:2.0").getAsString());
		assertTrue(request("uninstallActivity", Map.of("activity", "g:a:2.0"), null).contains("true"));
		assertEquals(0, activities().size());

		// An unknown request name is answered with plain text, not the JSON envelope the other
		// requests return.
		assertEquals("Bad Request: attendant not found", request("unknown", Map.of(), null));
	}

	@Test
	@Order(2)
	void systemRequests() throws Exception {
		assertEquals("hello", response(request("runScript", Map.of("script", "echo hello"), null)).getAsString().trim());
		// A non-zero exit code is reported through success=false rather than as an error reply.
		assertFalse(JsonParser.parseString(request("runScript", Map.of("script", "exit 3"), null)).getAsJsonObject().get("success").getAsBoolean());

		String folder = new File(home, "uploads").getPath();
		request("uploadFile", Map.of("path", folder + "/notes.txt"), "notes".getBytes());
		// exploreFileSystem lists only names, not full paths.
		assertEquals("[\"notes.txt\"]", response(request("exploreFileSystem", Map.of("path", folder), null)).toString());

		assertTrue(response(request("info", Map.of(), null)).getAsJsonObject().has("activities"));
	}

	@Test
	@Order(3)
	void computerAssertionReachesTheDatamart() {
		// The computer assertion reaches the datamart asynchronously, so it is polled for rather
		// than read once.
		waitFor(() -> box.terminal().master().computer(ID) != null);
		Computer computer = box.terminal().master().computer(ID);
		assertEquals(Runtime.getRuntime().availableProcessors(), computer.cores());
		assertTrue(computer.memorySize() > 0);
		assertNotNull(computer.ip());
	}

	private static String request(String name, Map<String, String> parameters, byte[] body) throws Exception {
		Session session = client.createSession(false, Session.AUTO_ACKNOWLEDGE);
		try {
			// Requests without a body still send a text message, with an empty text; a body goes
			// as bytes.
			Message message = body == null ? session.createTextMessage("") : session.createBytesMessage();
			if (body != null) ((BytesMessage) message).writeBytes(body);
			message.setStringProperty("request", "container#" + name);
			message.setStringProperty("parameters", new Gson().toJson(parameters));
			// Each request gets its own temporary reply queue, which goes away when the session is
			// closed in finally.
			TemporaryQueue replies = session.createTemporaryQueue();
			message.setJMSReplyTo(replies);
			message.setJMSCorrelationID(UUID.randomUUID().toString());
			MessageConsumer consumer = session.createConsumer(replies);
			session.createProducer(session.createQueue("service.consul." + ID + ".request")).send(message);
			// After 60 s without a reply receive returns null and getText throws
			// NullPointerException, failing the test.
			return ((TextMessage) consumer.receive(60000)).getText();
		} finally {
			session.close();
		}
	}

	private static com.google.gson.JsonElement response(String reply) {
		return JsonParser.parseString(reply).getAsJsonObject().get("response");
	}

	private static JsonObject activities() throws Exception {
		return response(request("activities", Map.of(), null)).getAsJsonObject();
	}

	private static Observer observer() {
		return box.terminal().master().observer(ID + ".consul");
	}

	/**
	 * A jar whose main class writes its arguments to args.txt and then waits.
	 */
	private static byte[] activityJar() throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, SleepingActivity.class.getName());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
			// For example io.mitenix.consul.container.box.SleepingActivity becomes
			// io/mitenix/consul/container/box/SleepingActivity.class.
			String entry = SleepingActivity.class.getName().replace('.', '/') + ".class";
			jar.putNextEntry(new JarEntry(entry));
			// Only this one class goes into the jar; it uses nothing but JDK classes, so it runs
			// on its own.
			jar.write(SleepingActivity.class.getClassLoader().getResourceAsStream(entry).readAllBytes());
		}
		return bytes.toByteArray();
	}

	private static int freePort() throws Exception {
		// The port is released when the socket closes, so another process could take it before it
		// is used.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static String read(File file) {
		try {
			return Files.readString(file.toPath());
		} catch (Exception e) {
			// A missing or unreadable file reads as "", so waitFor keeps polling instead of
			// failing.
			return "";
		}
	}

	private static void waitFor(Supplier<Boolean> condition) {
		// Polls every 200 ms for at most 30 s before failing with "timed out".
		long end = System.currentTimeMillis() + 30000;
		while (!condition.get()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}

class SleepingActivity {
	public static void main(String[] args) throws Exception {
		Files.writeString(Path.of("args.txt"), String.join(" ", args));
		// Keeps the process alive so the activity stays running until it is stopped.
		Thread.sleep(Long.MAX_VALUE);
	}
}
