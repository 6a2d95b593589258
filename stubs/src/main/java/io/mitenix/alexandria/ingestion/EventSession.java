// Stand-in for the alexandria framework's EventSession: writes events into one .session file per tank, source, timetag and format.
package io.mitenix.alexandria.ingestion;

import io.mitenix.alexandria.Fingerprint;
import io.mitenix.alexandria.Timetag;
import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.zim.ZimStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Session files use the .zim format; each put appends to its file.
 */
public class EventSession {
	private final File stage;
	private final Map<File, OutputStream> files = new HashMap<>();

	EventSession(File stage) {
		this.stage = stage;
	}

	public synchronized void put(String tank, String source, Timetag timetag, Event.Format format, Event... events) throws IOException {
		File file = new File(stage, new Fingerprint(tank, source, timetag).name(format.name()));
		OutputStream out = files.get(file);
		if (out == null) files.put(file, out = new FileOutputStream(file, true));
		List<Message> messages = Arrays.stream(events).map(e -> ((MessageEvent) e).toMessage()).toList();
		ZimStream.write(out, messages);
	}

	public synchronized void close() {
		files.values().forEach(out -> {
			try {
				out.close();
			} catch (IOException e) {
				Logger.error(e);
			}
		});
		files.clear();
	}
}
