package io.mitenix.consul.container.box.service.requests;

import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;
import jakarta.jms.Message;

public abstract class ContainerRequest implements RequestAttendant {

	/**
	 * The activity a request is about, as group:artifact:version, from its "activity" parameter.
	 */
	protected String activity(Message request) throws JMSException {
		return parameter(request, "activity");
	}

	/**
	 * The body of a bytes message: the jar or file a request carries.
	 */
	protected byte[] payload(Message request) throws JMSException {
		BytesMessage message = (BytesMessage) request;
		byte[] payload = new byte[(int) message.getBodyLength()];
		message.readBytes(payload);
		return payload;
	}
}
