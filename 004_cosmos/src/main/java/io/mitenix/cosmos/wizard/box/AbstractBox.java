/*
 * Base lifecycle for a wizard box. The constructor turns the datahub settings in
 * WizardConfiguration into a Connector and wraps it in a WizardTerminal, but nothing connects
 * until start(). start() first waits in initConnector for the JMS connection, then runs
 * beforeStart, startServices and afterStart, and stop() runs the mirror sequence. Each stage is
 * preceded by the same hook on owner when one is set. startServices sets up the agenda over the
 * shared scheduler, subscribes the terminal's monitoring and actuation topics, and hands the same
 * scheduler to Sentinels. Subscribers, sentinels and the agenda all receive this box cast to
 * WizardBox, so a subclass that is not a WizardBox fails there with ClassCastException.
 */
package io.mitenix.cosmos.wizard.box;

import io.mitenix.alexandria.core.Box;
import io.mitenix.alexandria.http.AlexandriaSparkBuilder;
import io.mitenix.alexandria.jms.ConnectionConfig;
import io.mitenix.alexandria.logger.Formatter;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.AlexandriaScheduler;
import io.mitenix.alexandria.terminal.Connector;
import io.mitenix.alexandria.terminal.ConnectorFactory;
import io.mitenix.alexandria.terminal.JmsConnector;
import io.mitenix.cosmos.datahub.WizardTerminal;
import io.mitenix.cosmos.wizard.box.subscribers.IncidentFinishedSubscriber;
import io.mitenix.cosmos.wizard.box.subscribers.IncidentSubscriber;
import io.mitenix.cosmos.wizard.box.subscribers.LogSubscriber;
import io.mitenix.cosmos.wizard.box.subscribers.OperationCancelledSubscriber;
import io.mitenix.cosmos.wizard.box.subscribers.OperationFinishedSubscriber;
import io.mitenix.cosmos.wizard.box.subscribers.OperationStartedSubscriber;
import io.mitenix.cosmos.wizard.box.subscribers.OrderCancelledSubscriber;
import io.mitenix.cosmos.wizard.box.subscribers.OrderFinishedSubscriber;
import io.mitenix.cosmos.wizard.box.subscribers.OrderStartedSubscriber;
import io.mitenix.cosmos.wizard.box.subscribers.StatusSubscriber;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Instant;
import java.util.function.Predicate;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;

public abstract class AbstractBox extends Box {
	protected WizardConfiguration configuration;
	protected AgendaService agenda;
	protected Connector connector;
	protected WizardTerminal terminal;
	/**
	 * One scheduler per box, shared by the agenda service and the sentinels so both run on the
	 * same instance.
	 */
	private AlexandriaScheduler scheduler = new AlexandriaScheduler();

	public AbstractBox(String[] args) {
		this(new WizardConfiguration(args));
	}

	/**
	 * Keystore, truststore and outbox settings are optional: an absent setting becomes a null File
	 * instead of a File built from a null path. Only the connector object is built here;
	 * connecting waits for initConnector inside start().
	 */
	public AbstractBox(WizardConfiguration configuration) {
		this.configuration = configuration;
		// Runs before the connector is built, so every later log call from construction and start
		// goes through the console handler configured there.
		initJavaLogger();
		connector = ConnectorFactory.createConnector(new ConnectionConfig(
				configuration().get("datahub_url"),
				configuration().get("datahub_user"),
				configuration().get("datahub_password"),
				configuration().get("datahub_clientId"),
				configuration().get("keystore_file") == null ? null : new File(configuration().get("keystore_file")),
				configuration().get("truststore_file") == null ? null : new File(configuration().get("truststore_file")),
				configuration().get("keystore_password"),
				configuration().get("truststore_password")),
				configuration().get("datahub_outbox_directory") == null ? null : new File(configuration().get("datahub_outbox_directory")));
		this.terminal = new WizardTerminal(connector);
	}

	@Override
	public WizardConfiguration configuration() {
		return configuration;
	}

	@Override
	public Box put(Object o) {
		return this;
	}

	public abstract void beforeStart();

	/**
	 * initConnector comes before every hook, so beforeStart and all services see a connected JMS
	 * connector whenever a datahub_url is configured. At each stage the owner's hook runs before
	 * this box's own.
	 */
	@Override
	public Box start() {
		initConnector();
		if (owner != null) owner.beforeStart();
		beforeStart();
		if (owner != null) owner.startServices();
		startServices();
		if (owner != null) owner.afterStart();
		afterStart();
		return this;
	}

	public abstract void afterStart();

	public abstract void beforeStop();

	@Override
	public void stop() {
		if (this.owner != null) this.owner.beforeStop();
		beforeStop();
		if (this.owner != null) this.owner.stopServices();
		stopServices();
		if (this.owner != null) this.owner.afterStop();
		afterStop();
	}

	@Override
	public void stopServices() {
		// Only a JmsConnector is stopped; other connector kinds are left running as they are.
		if (connector instanceof JmsConnector) ((JmsConnector) connector).stop();
	}

	public abstract void afterStop();

	@Override
	public void startServices() {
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

	public AgendaService agenda() {
		return agenda;
	}

	public WizardTerminal terminal() {
		return terminal;
	}

	protected Connector datahubConnector() {
		return connector;
	}

	public AlexandriaScheduler scheduler() {
		return scheduler;
	}

	private void initRestServices() {
	}

	private void initSoapServices() {
	}

	private void initMessagingServices() {
	}

	private void initJmxServices() {
	}

	private void initSlackBots() {
	}

	private void initUI() {
	}

	protected void initConnector() {
		// Returns at once for non-JMS connectors or when a connection already exists, so a second
		// start() does not reconnect.
		if (!(connector instanceof JmsConnector) || ((JmsConnector) connector).connection() != null) return;
		final JmsConnector connector = (JmsConnector) this.connector;
		if (connector.connection() == null) connector.start();
		// Without a datahub_url the single attempt above is final and the connection may stay
		// null. With one, the loop below blocks start() until a connection exists.
		if (configuration().get("datahub_url") == null) return;
		// Retry every 30 seconds until the datahub connection is established
		while (connector.connection() == null)
			try {
				// 30 * 1000 gives 30000 ms between attempts. An interrupt is only logged and the
				// loop continues, so interruption does not end the wait.
				Thread.sleep(30 * 1000);
				connector.start();
			} catch (InterruptedException e) {
				Logger.error(e);
			}
	}

	protected void initTerminal() {
		if (terminal == null) return;
		final Instant sealStamp = terminal.requestLastSeal();
		Logger.info("Last seal on " + sealStamp.toString());
		// Keeps instants equal to or after the last seal: an instant exactly at the seal passes,
		// and one a millisecond earlier is dropped. Only the operation-finished,
		// operation-cancelled and order subscriptions get this filter; log, status, incident and
		// operation-started receive everything.
		final Predicate<Instant> filter = i -> !i.isBefore(sealStamp);
		terminal.initDatamarts();
		// Each delivered event builds a fresh subscriber bound to this box, so no subscriber state
		// carries over between events.
		terminal.subscribe(
				(WizardTerminal.MonitoringLogConsumer) (e, t) -> new LogSubscriber((WizardBox) this).accept(e, t),
				"wizard-log");
		terminal.subscribe(
				(WizardTerminal.MonitoringStatusConsumer) (e, t) -> new StatusSubscriber((WizardBox) this).accept(e, t),
				"wizard-status");
		terminal.subscribe(
				(WizardTerminal.MonitoringIncidentConsumer) (e, t) -> new IncidentSubscriber((WizardBox) this).accept(e, t),
				"wizard-Incident");
		terminal.subscribe(
				(WizardTerminal.MonitoringIncidentFinishedConsumer) (e, t) -> new IncidentFinishedSubscriber((WizardBox) this).accept(e, t),
				"wizard-Incident-finished");
		terminal.subscribe(
				(WizardTerminal.ActuationOperationStartedConsumer) (e, t) -> new OperationStartedSubscriber((WizardBox) this).accept(e, t),
				"wizard-OperationStarted");
		terminal.subscribe(
				(WizardTerminal.ActuationOperationFinishedConsumer) (e, t) -> new OperationFinishedSubscriber((WizardBox) this).accept(e, t),
				"wizard-OperationFinished", filter, null);
		terminal.subscribe(
				(WizardTerminal.ActuationOperationCancelledConsumer) (e, t) -> new OperationCancelledSubscriber((WizardBox) this).accept(e, t),
				"wizard-OperationCancelled", filter, null);
		terminal.subscribe(
				(WizardTerminal.ActuationOrderStartedConsumer) (e, t) -> new OrderStartedSubscriber((WizardBox) this).accept(e, t),
				"wizard-OrderStarted", filter, null);
		terminal.subscribe(
				(WizardTerminal.ActuationOrderFinishedConsumer) (e, t) -> new OrderFinishedSubscriber((WizardBox) this).accept(e, t),
				"wizard-OrderFinished", filter, null);
		terminal.subscribe(
				(WizardTerminal.ActuationOrderCancelledConsumer) (e, t) -> new OrderCancelledSubscriber((WizardBox) this).accept(e, t),
				"wizard-OrderCancelled", filter, null);
	}

	protected void initSentinels() {
		// Sentinels share the box's scheduler and read from the configured home.
		Sentinels.init(scheduler, configuration.home(), (WizardBox) this);
	}

	protected void initWorkflow() {
	}

	protected void initAgenda() {
		// Guard keeps repeated startServices calls from building a second agenda or starting the
		// shared Spark builder again.
		if (agenda != null) return;
		agenda = new AgendaService((WizardBox) this);
		// The agenda is wired to the shared builder and scheduler before the builder is started.
		agenda.setup(AlexandriaSparkBuilder.instance(), scheduler);
		AlexandriaSparkBuilder.instance().start();
		Logger.info("Agenda service: started!");
	}

	protected void initCli() {
	}

	protected void initJavaLogger() {
		// Changes the global java.util.logging logger. Parent handlers are turned off, so records
		// are printed once by this INFO-level console handler with the alexandria Formatter, and
		// not again by the root logger's handlers.
		java.util.logging.Logger javaLogger = java.util.logging.Logger.getGlobal();
		ConsoleHandler handler = new ConsoleHandler();
		handler.setLevel(Level.INFO);
		handler.setFormatter(new Formatter());
		javaLogger.setUseParentHandlers(false);
		javaLogger.addHandler(handler);
		io.mitenix.alexandria.logger4j.Logger.init();
	}

	/**
	 * Goes through URI, so syntax errors and relative or unsupported URLs all give null instead of
	 * throwing; callers must handle null.
	 */
	public static URL url(String url) {
		try {
			return new URI(url).toURL();
		} catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
			return null;
		}
	}
}
