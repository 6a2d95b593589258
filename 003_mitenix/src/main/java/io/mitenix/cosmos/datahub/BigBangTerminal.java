package io.mitenix.cosmos.datahub;

import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.terminal.Connector;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import jakarta.jms.JMSException;
import jakarta.jms.TextMessage;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The BigBang's terminal to the datahub: the MonetTerminal plus the datahub's metamodel.
 */
public class BigBangTerminal extends MonetTerminal {
	public static final String METAMODEL_PATH = "service.ness.metamodel";

	public BigBangTerminal(Connector connector) {
		super(connector);
	}

	/**
	 * The message definitions the datahub accepts. The request is a "Metamodel" message; the reply carries the
	 * definitions as JSON.
	 */
	public List<MetaMessage> metamodel() {
		try {
			// Waits at most ten seconds for the datahub's reply.
			jakarta.jms.Message reply = connector.requestResponse(METAMODEL_PATH, request(new Message("Metamodel")), 10, TimeUnit.SECONDS);
			// A null reply, as when nothing answers in time, is not a TextMessage either, so a
			// timeout also ends in this exception.
			if (!(reply instanceof TextMessage)) throw new IllegalStateException("Datahub did not answer the metamodel request");
			return new Gson().fromJson(((TextMessage) reply).getText(), new TypeToken<List<MetaMessage>>() {}.getType());
		} catch (JMSException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Gson fills these by field name from the reply; components nest MetaMessages to any depth.
	 */
	public record MetaMessage(String name, List<MetaAttribute> attributes, List<MetaMessage> components) {
	}

	public record MetaAttribute(String name, String type) {
	}
}
