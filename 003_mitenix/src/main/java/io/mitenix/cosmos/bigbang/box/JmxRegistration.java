package io.mitenix.cosmos.bigbang.box;

import io.mitenix.alexandria.jmx.JMXServer;
import io.mitenix.cosmos.bigbang.box.jmx.Jmx;

import java.util.Map;

/**
 * Registers the box's Jmx bean (help, check, update) as io.mitenix.cosmos.bigbang.box.jmx:type=Jmx.
 */
public class JmxRegistration {

	public JMXServer init(BigBangBox box) {
		// The key Jmx names the single bean registered with this server.
		return new JMXServer(Map.of("Jmx", new Jmx(box))).init();
	}
}
