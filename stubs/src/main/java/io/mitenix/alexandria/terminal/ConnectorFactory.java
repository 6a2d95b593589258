// Stand-in for the alexandria framework's ConnectorFactory: a JmsConnector for a configured url, a StubConnector without one.
package io.mitenix.alexandria.terminal;

import io.mitenix.alexandria.jms.ConnectionConfig;

import java.io.File;

public class ConnectorFactory {

	public static Connector createConnector(ConnectionConfig config, File outbox) {
		return config.url() == null ? new StubConnector(config.clientId()) : new JmsConnector(config, outbox);
	}
}
