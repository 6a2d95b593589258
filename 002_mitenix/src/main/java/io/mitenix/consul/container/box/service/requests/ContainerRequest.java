package io.mitenix.consul.container.box.service.requests;

import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

public abstract class ContainerRequest implements RequestAttendant {

	/**
	 * The activity a request is about, as group:artifact:version, from its "activity" parameter.
	 */
	protected String activity(Message request) throws JMSException {
		return parameter(request, "activity");
	}
}
