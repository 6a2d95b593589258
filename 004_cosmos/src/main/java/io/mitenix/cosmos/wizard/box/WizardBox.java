/*
 * Runs the wizard box's lifecycle and gives its actions shared access to the archetype, both
 * datamarts, the JMS session and a publishing thread. Before start, it registers the custom SQL
 * predicate functions, initialises the connector and builds the local Datamart on top of the
 * terminal. After start, a ConnectionListener runs over the JMS connector. Before stop, that
 * listener is stopped and queued publications get up to a minute to finish. The connector and
 * terminal fields come from the base class.
 */
package io.mitenix.cosmos.wizard.box;

import io.mitenix.alexandria.core.Box;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.sqlpredicate.SqlPredicate;
import io.mitenix.alexandria.terminal.JmsConnector;
import io.mitenix.cosmos.archetype.Archetype;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.wizard.box.functions.DateFunction;
import io.mitenix.cosmos.wizard.box.functions.InRangeFunction;
import io.mitenix.cosmos.wizard.box.functions.LastValueFunction;
import io.mitenix.cosmos.wizard.box.functions.ProbabilityFunction;
import io.mitenix.cosmos.wizard.box.functions.StateFunction;
import io.mitenix.cosmos.wizard.box.functions.StrengthFunction;
import io.mitenix.cosmos.wizard.box.functions.TimeFunction;
import io.mitenix.cosmos.wizard.box.functions.TimeSeriesFunction;
import io.mitenix.cosmos.wizard.box.functions.VolatilityFunction;

import jakarta.jms.Session;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class WizardBox extends AbstractBox {

	private final Archetype archetype;
	private ConnectionListener connectionListener;
	private Datamart datamart;
	/**
	 * A single thread runs submitted publications one at a time, in the order they were submitted.
	 */
	private final ExecutorService eventPublisher = Executors.newSingleThreadExecutor();

	public WizardBox(String[] args) {
		this(new WizardConfiguration(args));
	}

	public WizardBox(WizardConfiguration configuration) {
		super(configuration);
		this.archetype = new Archetype(configuration.home());
	}

	@Override
	public Box put(Object o) {
		super.put(o);
		return this;
	}

	@Override
	public void beforeStart() {
		// Registration goes into SqlPredicate's shared function table, so any condition parsed
		// afterwards in this process can call these nine names.
		registerSQLFunctions();
		initConnector();
		// The Datamart is built from the terminal only after the connector is initialised and a
		// seal has been requested.
		terminal.requestSeal();
		datamart = new Datamart(terminal);
		datamart.init();
	}

	@Override
	public void afterStart() {
		// The connector must be a JmsConnector here; any other type fails with a
		// ClassCastException.
		connectionListener = new ConnectionListener(this, (JmsConnector) connector);
		connectionListener.start();
	}

	@Override
	public void beforeStop() {
		// The listener stops before the executor drains, so no new work arrives from it while
		// queued tasks finish.
		connectionListener.stop();
		try {
			eventPublisher.shutdown();
			// Waits at most one minute; tasks still running after that are not cancelled here.
			eventPublisher.awaitTermination(1, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			Logger.error(e);
		}
	}

	@Override
	public void afterStop() {
		// stop is called again, after the call already made in beforeStop.
		connectionListener.stop();
	}

	private void registerSQLFunctions() {
		SqlPredicate.registerFunction("TIMESERIES", new TimeSeriesFunction());
		SqlPredicate.registerFunction("LASTVALUE", new LastValueFunction());
		SqlPredicate.registerFunction("STRENGTH", new StrengthFunction());
		SqlPredicate.registerFunction("PROBABILITY", new ProbabilityFunction());
		SqlPredicate.registerFunction("TIME", new TimeFunction());
		SqlPredicate.registerFunction("DATE", new DateFunction());
		SqlPredicate.registerFunction("VOLATILITY", new VolatilityFunction());
		SqlPredicate.registerFunction("STATE", new StateFunction());
		SqlPredicate.registerFunction("INRANGE", new InRangeFunction());
	}

	public ExecutorService eventPublisher() {
		return eventPublisher;
	}

	public Archetype archetype() {
		return archetype;
	}

	/**
	 * The shared master datamart from the terminal, separate from the box-local Datamart below.
	 */
	public MasterDatamart master() {
		return terminal().datamart();
	}

	public Datamart datamart() {
		return datamart;
	}

	public Session session() {
		return ((JmsConnector) connector).session();
	}

	/**
	 * Used as the observer id of the Analysis events this box publishes.
	 */
	public String observer() {
		return "wizard";
	}
}
