/*
 * Wraps resources or files as ResourceEvents tagged "Log", optionally copying an existing event's
 * source string, resource and timestamp.
 */
package io.mitenix.cosmos.datahub.resources.monitoring;

import io.mitenix.alexandria.Resource;
import io.mitenix.alexandria.event.resource.ResourceEvent;

import java.io.File;
import java.io.Serializable;
import java.time.Instant;

public class Log extends ResourceEvent implements Serializable {

	public Log(ResourceEvent resourceEvent) {
		super("Log", resourceEvent.ss(), resourceEvent.resource());
		// The timestamp is copied separately because the super constructor call takes none.
		ts(resourceEvent.ts());
	}

	public Log(String ss, Resource log) {
		super("Log", ss, log);
	}

	public Log(String ss, File logFile) {
		super("Log", ss, logFile);
	}

	/**
	 * Returns this as a Log so chained calls keep the subtype.
	 */
	@Override
	public Log ts(Instant ts) {
		super.ts(ts);
		return this;
	}
}
