// Stand-in for the alexandria framework's EventSessionSealer: moves the events of the stage's sessions into the datalake's tubs.
package io.mitenix.alexandria.sealing;

import io.mitenix.alexandria.Fingerprint;
import io.mitenix.alexandria.datalake.Datalake;
import io.mitenix.alexandria.datalake.file.FileDatalake;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.zim.ZimStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class EventSessionSealer {
	private final FileDatalake datalake;
	private final File stage;
	private final File tmp;
	private final File treated;

	public EventSessionSealer(Datalake datalake, File stage, File tmp, File treated) {
		this.datalake = (FileDatalake) datalake;
		this.stage = stage;
		this.tmp = tmp;
		this.treated = treated;
	}

	/**
	 * Each session's events, in ts order, are appended to its tub <tank>/<source>/<timetag>.zim,
	 * created if missing; the tub is rewritten through a file in tmp and moved in place, and the
	 * session file is then moved to treated.
	 */
	public void seal() throws Exception {
		File[] sessions = stage.listFiles((dir, name) -> name.endsWith(".session"));
		if (sessions == null) return;
		tmp.mkdirs();
		treated.mkdirs();
		for (File session : sessions) {
			Fingerprint fingerprint = Fingerprint.of(session);
			File tub = new File(datalake.root(), fingerprint.tank() + File.separator + fingerprint.source() + File.separator + fingerprint.timetag() + FileDatalake.Extension);
			tub.getParentFile().mkdirs();
			File sealing = new File(tmp, tub.getName() + ".sealing");
			if (tub.exists()) Files.copy(tub.toPath(), sealing.toPath(), StandardCopyOption.REPLACE_EXISTING);
			else Files.deleteIfExists(sealing.toPath());
			List<MessageEvent> events;
			try (var in = ZimStream.of(new FileInputStream(session))) {
				events = in.map(MessageEvent::new).sorted((a, b) -> a.ts().compareTo(b.ts())).toList();
			}
			try (OutputStream out = new FileOutputStream(sealing, true)) {
				ZimStream.write(out, events.stream().map(MessageEvent::toMessage).toList());
			}
			Files.move(sealing.toPath(), tub.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.move(session.toPath(), new File(treated, session.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
