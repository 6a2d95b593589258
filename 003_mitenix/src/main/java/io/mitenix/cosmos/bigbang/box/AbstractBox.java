/*
 * Runs a datahub-connected box through a fixed lifecycle. The constructor sets up console logging
 * and builds the connector and terminal from configuration keys. start() then connects, possibly
 * blocking, and runs the beforeStart, startServices and afterStart phases, with the owner's hook
 * running before this box's in each phase. startServices registers JMX, reads the last seal and
 * datamarts through the terminal, and schedules sentinels. stop() runs the mirrored phases and
 * stops a JMS connector. Subclasses supply the four hooks and the datamart selector, and must be a
 * BigBangBox for JMX and sentinels.
 */
package io.mitenix.cosmos.bigbang.box;

import io.mitenix.alexandria.core.Box;
import io.mitenix.alexandria.jms.ConnectionConfig;
import io.mitenix.alexandria.jmx.JMXServer;
import io.mitenix.alexandria.logger.Formatter;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.AlexandriaScheduler;
import io.mitenix.alexandria.terminal.Connector;
import io.mitenix.alexandria.terminal.ConnectorFactory;
import io.mitenix.alexandria.terminal.JmsConnector;
import io.mitenix.cosmos.datahub.BigBangTerminal;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Instant;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;

public abstract class AbstractBox extends Box {

	protected BigBangConfiguration configuration;
 	protected JMXServer jmx;
	protected Connector connector;
	protected BigBangTerminal terminal;

	private AlexandriaScheduler scheduler = new AlexandriaScheduler();

	public AbstractBox(String[] args) {
		this(new BigBangConfiguration(args));
	}
	
	/**
	 * Constructs a new AbstractBox
	 * @param configuration to be used to operate the box
	 */
	public AbstractBox(BigBangConfiguration configuration) {
		this.configuration = configuration;
		// Runs before the connector is built, so the global Java logger's console handler is
		// already in place before any connection work.
		initJavaLogger();
		// Keystore, truststore and outbox paths are optional: a missing key yields null rather
		// than a File built from a null path, which the File constructor would reject.
		connector = ConnectorFactory.createConnector(new ConnectionConfig(
				configuration().get("datahub_url"),
				configuration().get("datahub_user"),
				configuration().get("datahub_password"),
				configuration().get("datahub_clientId"),
				configuration().get("keystore_file") == null ? null : new File(configuration().get("keystore_file")),
				configuration().get("truststore_file") == null ? null : new File(configuration().get("truststore_file")),
				configuration().get("keystore_password"),
				configuration().get("truststore_password")),
				configuration().get("datahub_outbox_directory") == null ? null :
				new File(configuration().get("datahub_outbox_directory")));
		this.terminal = new BigBangTerminal(connector);

	}

	@Override
	public BigBangConfiguration configuration() {
		return configuration;
	}

	/**
	 * Ignores the given object.
	 * @param object -> the object offered to the Box.
	 * @return this Box instance.
	 */
	@Override
	public Box put(Object object){
		return this;
	}

	@Override
	public abstract void beforeStart();

	/**
	 * Starts this Box
	 * @return this Box instance.
	 */
	@Override
	public Box start() {
		// The connector must be up before any hook runs, since initTerminal in startServices
		// queries the terminal built on it.
		initConnector();
		if (owner != null) owner.beforeStart();
		beforeStart();
		if (owner != null) owner.startServices();
		startServices();
		if (owner != null) owner.afterStart();
		afterStart();
		return this;
	}

	@Override
	public abstract void afterStart();

	@Override
	public abstract void beforeStop();

	/**
	 * Stops this Box
	 */
	@Override
	public void stop() {
		if (owner != null) owner.beforeStop();
		beforeStop();
		if (owner != null) owner.stopServices();
		stopServices();
		if (owner != null) owner.afterStop();
		afterStop();
	}

	@Override
	public void stopServices() {
		if (connector instanceof JmsConnector) ((JmsConnector) connector).stop();
	}

	@Override
	public abstract void afterStop();

	@Override
	public void startServices() {
		// Order matters for what is live: JMX is registered before the terminal reads its last
		// seal, and sentinels are scheduled after that. The UI, REST, SOAP, messaging and Slack
		// steps are empty here, and agenda, workflow and CLI are empty overridable hooks.
		initUI();
		initAgenda();
		initRestServices();
		initSoapServices();
		initJmxServices();
		initTerminal();
		initMessagingServices();
		initSentinels();
		initSlackBots();
		initWorkflow();
		initCli();
	}

	public BigBangTerminal terminal() {
		return terminal;
	}

	protected Connector datahubConnector() {
		return connector;
	}

	public AlexandriaScheduler scheduler() {
		return scheduler;
	}

	protected abstract String datamartsSourceSelector();

	private void initRestServices() {
	}

	private void initSoapServices() {
	}

	private void initMessagingServices() {
	}

	private void initJmxServices() {
		// The cast makes this step throw ClassCastException unless the box is a BigBangBox.
		jmx = new JmxRegistration().init((BigBangBox) this);
		Logger.info("Jmx service jmx: started!");
	}

	private void initSlackBots() {
	}

	private void initUI() {
	}

	protected void initConnector() {
		// Returns at once for a non-JMS connector or one already connected, so a second start()
		// does not reconnect.
		if (!(connector instanceof JmsConnector) || ((JmsConnector) connector).connection() != null) return;
		JmsConnector connector = (JmsConnector) this.connector;
		if (connector.connection() == null) connector.start();
		// Without a datahub_url only one attempt is made; with one, this blocks start() until a
		// connection exists or the thread is interrupted, with no upper bound on attempts.
		if (configuration().get("datahub_url") != null) {
			// Keep retrying every 30 seconds until the datahub connection is established
			while (connector.connection() == null) {
				try {
					Thread.sleep(30000);
					connector.start();
				} catch (InterruptedException e) {
					Logger.error(e);
					Thread.currentThread().interrupt();
					throw new BigBangException("Interrupted while connecting to the datahub", e);
				}
			}
		}
	}

	protected void initTerminal() {
		if (terminal == null) return;
		// The terminal is asked for its last seal first and the result is logged, then datamarts
		// are set up with the subclass's selector.
		Instant sealStamp = terminal.requestLastSeal();
		Logger.info("Last seal on " + sealStamp.toString());
		terminal.initDatamarts(datamartsSourceSelector());

	}

	protected void initSentinels() {
		Sentinels.init(scheduler, configuration.home(), (BigBangBox) this);
	}

	protected void initWorkflow() {}

	protected void initAgenda() {
	}

	protected void initCli() {
	}

	protected void initJavaLogger() {
		// Replaces the global logger's console output: parent handlers are turned off and one INFO
		// handler with the alexandria Formatter is added. Each further call adds another handler,
		// duplicating lines.
		java.util.logging.Logger javaLogger = java.util.logging.Logger.getGlobal();
		ConsoleHandler handler = new ConsoleHandler();
		handler.setLevel(Level.INFO);
		handler.setFormatter(new Formatter());
		javaLogger.setUseParentHandlers(false);
		javaLogger.addHandler(handler);
	}

	public static URL url(String uri) {
		try {
			// Returns null instead of throwing. For example, "data/file" parses as a URI but has
			// no scheme, so toURL throws IllegalArgumentException and the result is null.
			return new URI(uri).toURL();
		} catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
			return null;
		}
	}

}
