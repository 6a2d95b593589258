// Stand-in for the alexandria framework's ResourceEvent: an event carrying a resource (e.g. a log file).
package io.mitenix.alexandria.event.resource;

import io.mitenix.alexandria.Resource;
import io.mitenix.alexandria.event.Event;

import java.io.File;
import java.time.Instant;

public class ResourceEvent implements Event {
	private final String type;
	private final String ss;
	private final Resource resource;
	private Instant ts = Instant.now();

	public ResourceEvent(String type, String ss, Resource resource) {
		this.type = type;
		this.ss = ss;
		this.resource = resource;
	}

	public ResourceEvent(String type, String ss, File file) {
		this(type, ss, new Resource(file));
	}

	@Override
	public String type() {
		return type;
	}

	@Override
	public Instant ts() {
		return ts;
	}

	@Override
	public String ss() {
		return ss;
	}

	public ResourceEvent ts(Instant ts) {
		this.ts = ts;
		return this;
	}

	public Resource resource() {
		return resource;
	}
}
