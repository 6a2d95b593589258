package io.mitenix.cosmos.wizard.box;

import io.mitenix.alexandria.http.AlexandriaSparkBuilder;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;
import io.mitenix.alexandria.terminal.JmsConnector;
import io.mitenix.cosmos.datahub.StandIn;

import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.TextMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Test setup: a WizardBox started against a stand-in datahub, its HTTP server on a free port.
 */
class Wizards {

	static WizardBox start(StandIn standIn, String clientId, String... settings) throws Exception {
		// Port 0 asks the system for a free port, so boxes started by separate test runs do not
		// collide.
		System.setProperty(AlexandriaSparkBuilder.PortProperty, "0");
		// A fresh temporary home per box keeps boxes from sharing files; nothing here deletes it
		// afterwards.
		File home = Files.createTempDirectory("wizard").toFile();
		String[] args = {"home=" + home, "datahub_url=" + standIn.url, "datahub_clientId=" + clientId, "futures_path=" + new File(home, "futures")};
		// The test's own settings go after the fixed arguments, adding keys beside home,
		// datahub_url, datahub_clientId and futures_path.
		String[] all = new String[args.length + settings.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(settings, 0, all, args.length, settings.length);
		WizardBox box = new WizardBox(all);
		box.start();
		return box;
	}

	static MessageConsumer listen(JmsConnector connector, String tank) throws JMSException {
		// A topic consumer only sees events published after it is created, so listen before
		// triggering what should publish.
		return connector.session().createConsumer(connector.session().createTopic(tank));
	}

	/**
	 * The next event of the tank, or null when none comes within the milliseconds.
	 */
	static Message next(MessageConsumer consumer, long millis) throws JMSException {
		// Assumes every event arrives as a text message; any other message type fails the cast.
		TextMessage message = (TextMessage) consumer.receive(millis);
		return message == null ? null : new MessageReader(message.getText()).next();
	}

	/**
	 * Polls up to 100 times, 100 ms apart (about 10 s), then checks once more; returns true as
	 * soon as the condition holds.
	 */
	static boolean await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			if (condition.getAsBoolean()) return true;
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}
}
