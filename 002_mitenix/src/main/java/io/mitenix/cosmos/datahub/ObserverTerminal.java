package io.mitenix.cosmos.datahub;

import io.mitenix.alexandria.terminal.Connector;

/**
 * The consul container's terminal: MonetTerminal's datamarts, subscriptions and publishing on the
 * consul's own connector.
 */
public class ObserverTerminal extends MonetTerminal {

	/**
	 * Hands the connector to MonetTerminal unchanged; this class adds no state of its own.
	 */
	public ObserverTerminal(Connector connector) {
		super(connector);
	}
}
