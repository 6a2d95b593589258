// Stand-in for the alexandria framework's SessionHandler: opens event sessions that write into a stage folder.
package io.mitenix.alexandria.ingestion;

import java.io.File;

public class SessionHandler {
	private final File stage;

	public SessionHandler(File stage) {
		this.stage = stage;
		stage.mkdirs();
	}

	public EventSession createEventSession() {
		return new EventSession(stage);
	}
}
