// Stand-in for the alexandria framework's MessageWriter: builds the JMS text message that carries a reply.
package io.mitenix.alexandria.jms;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import org.apache.activemq.command.ActiveMQTextMessage;

public class MessageWriter {

	public static Message write(String text) throws JMSException {
		ActiveMQTextMessage message = new ActiveMQTextMessage();
		message.setText(text);
		return message;
	}
}
