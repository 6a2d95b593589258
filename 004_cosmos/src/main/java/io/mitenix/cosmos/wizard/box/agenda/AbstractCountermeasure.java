/*
 * Wraps a CountermeasureSchema and turns run() and timeout() into calls to subclass hooks that
 * receive the schema's observable, id, actuation, tries and arguments. The schema must be set
 * through schema(...) first, because every accessor reads it. URI derives agenda paths from the
 * schema's run option.
 */
package io.mitenix.cosmos.wizard.box.agenda;

import io.mitenix.alexandria.logger.Logger;

import java.util.List;
import java.util.Map;

public abstract class AbstractCountermeasure {
	protected CountermeasureSchema schema;

	public void schema(CountermeasureSchema schema) {
		this.schema = schema;
	}
	
	public CountermeasureSchema schema() {
		return schema;
	}

	public void run() {
		onRun(observable(), id(), actuation(), tries(), arguments());
	}

    protected abstract void onRun(String observable, String id, String actuation, Integer tries, String arguments);

	public void timeout() {
		onTimeout(observable(), id(), actuation(), tries(), arguments());
	}

	protected abstract void onTimeout(String observable, String id, String actuation, Integer tries, String arguments);

    protected String observable() {
		return schema.observable();
	}

	protected String id() {
		return schema.id();
	}

	protected String actuation() {
		return schema.actuation();
	}

	protected Integer tries() {
		return schema.tries();
	}

	protected String arguments() {
		return schema.arguments();
	}

	/**
	 * Logs an error when no schema is set but still returns a URI. Its methods read the outer
	 * schema field on each call, so a schema set later is seen.
	 */
	public URI uri() {
		if (schema == null) Logger.error("Future is not loaded");
		return new URI();
	}

	public class URI {
		public static final String Path = "countermeasure/";

		public List<String> ids() {
			return List.of(schema.run().id);
		}

		public String option(String id) {
			if (schema.run().id.equals(id))  return "run";
			return null;
		}

		public Map<String, String> options() {
			return Map.of("run", schema.run().id);
		}

		public String run() {
			return "triggers/countermeasure/" + schema.run().id;
		}

	}
}
