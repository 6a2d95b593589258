// Stand-in for the alexandria framework's StubConnector: a Connector with no datahub behind it (nothing is answered).
package io.mitenix.alexandria.terminal;

import jakarta.jms.Message;

import java.util.concurrent.TimeUnit;

public class StubConnector implements Connector {
	private final String clientId;

	public StubConnector(String clientId) {
		this.clientId = clientId;
	}

	@Override
	public String clientId() {
		return clientId;
	}

	@Override
	public Message requestResponse(String path, Message request, long timeout, TimeUnit timeUnit) {
		return null;
	}
}
