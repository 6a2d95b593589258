// Stand-in for the alexandria framework's Connector: a client's link to the datahub broker.
package io.mitenix.alexandria.terminal;

import jakarta.jms.Message;

import java.util.concurrent.TimeUnit;

public interface Connector {

	String clientId();

	/**
	 * Sends the request to the queue named path and waits up to the timeout for the reply; null on
	 * timeout, without a connection, or on a JMS error.
	 */
	Message requestResponse(String path, Message request, long timeout, TimeUnit timeUnit);
}
