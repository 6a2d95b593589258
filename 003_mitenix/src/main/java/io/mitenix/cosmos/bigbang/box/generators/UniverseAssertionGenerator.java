/*
 * Turns the universe's YAML files into assertion events and seals them into the file datalake. The
 * constructor clears the staging directory and collects the domain's profile files. execute writes
 * one event per YAML entry into a single event session in that directory, closes it, and then seal
 * moves the resulting session files into the datalake. Existing tubs that match each session's
 * fingerprint are first renamed to .bak, so they can be restored if sealing fails.
 */
package io.mitenix.cosmos.bigbang.box.generators;

import io.mitenix.alexandria.Fingerprint;
import io.mitenix.alexandria.Scale;
import io.mitenix.alexandria.Timetag;
import io.mitenix.alexandria.datalake.Datalake;
import io.mitenix.alexandria.datalake.FileTub;
import io.mitenix.alexandria.datalake.file.FileDatalake;
import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.ingestion.EventSession;
import io.mitenix.alexandria.ingestion.SessionHandler;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.sealing.EventSessionSealer;
import io.mitenix.cosmos.bigbang.box.BigBangBox;
import io.mitenix.cosmos.bigbang.box.BigBangException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class UniverseAssertionGenerator {

	private final BigBangBox box;
	private final String domain;
	private final Yaml yaml;
	private final SessionHandler handler;
	private final File stage;
	private final Collection<File> profiles;

	public UniverseAssertionGenerator(BigBangBox box, String domain) throws IOException {
		this.box = box;
		this.domain = domain;
		this.yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
		this.stage = new File(this.box.archetype().tmp().root(), "big-bang-session");
		// A staging directory left by an earlier run is removed, so its session files are not
		// sealed again.
		if (stage.exists()) FileUtils.deleteDirectory(stage);
		this.handler = new SessionHandler(stage);
		final File profilesDir = new File(box.universeDir(), domain + ".domain" + File.separator + "profiles");
		// Profiles are the .yaml files directly inside <universe>/<domain>.domain/profiles; a
		// missing directory means no profiles.
		this.profiles = profilesDir.exists() ? FileUtils.listFiles(profilesDir, new String[]{"yaml"}, false) : List.of();
	}

	public void execute() {
		EventSession eventSession = handler.createEventSession();
		try {
			// Neither listing is recursive: the YAML files at the universe root are processed
			// first, then those in the domain directory.
			FileUtils.listFiles(box.universeDir(), new String[]{"yaml"}, false).forEach(file -> processFile(file, eventSession));
			FileUtils.listFiles(new File(box.universeDir(), domain + ".domain"), new String[]{"yaml"}, false).forEach(f -> processFile(f, eventSession));
		} finally {
			// The session is closed even when processing throws, and always before seal reads the
			// stage's .session files.
			eventSession.close();
		}
		seal(FileUtils.listFiles(stage, new String[]{"session"}, false));
		Logger.info("Pushed assertions to datalake");
	}

	private void processFile(File f, EventSession eventSession) {
		try (FileReader reader = new FileReader(f)) {
			Map<String, Object> objects = yaml.load(reader);
			// An empty or comment-only file has no entries.
			if (objects == null) return;
			String proposedAssertionClass = Formatters.assertionClassOf(f);
			for (Map.Entry<String, Object> entry : objects.entrySet()) {
				// Each top-level key is the assertion id, and its value is a map of properties. A
				// class property, if present, overrides the class derived from the file name, and
				// its last part plus "Assertion" is capitalized into the event type.
				final Map<String, Object> properties = (Map<String, Object>) entry.getValue();
				String definedAssertionClass = Formatters.capitalize(Formatters.lastPart(properties.getOrDefault("class", proposedAssertionClass).toString()) + "Assertion");
				final MessageEvent event = AssertionFactory.of(domain, definedAssertionClass).create(entry.getKey(), properties);
				if (event.type().equalsIgnoreCase("ModelAssertion")) attachProfiles(event.toMessage());
				// Events are stored under the tank "universe.<type>", the source with its query
				// part removed, and the day of the event timestamp.
				eventSession.put("universe." + event.type(), clean(event.ss()), Timetag.of(event.ts(), Scale.Day), Event.Format.Message, event);
			}
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	private void attachProfiles(Message message) {
		profiles.stream()
				.filter(profile -> isSuitable(Formatters.nameWithoutExtension(profile), message))
				.forEach(profile -> message.add(profile(message, profile)));
	}

	/**
	 * Each top-level key of the profile file becomes a Variable named after it, with the key's
	 * nested string map as its attributes. A read failure is logged, and the Profile is returned
	 * as built so far.
	 */
	private Message profile(Message message, File profile) {
		final Message profileMessage = new Message("Profile").set("id", message.get("id").asString());
		try (FileReader reader = new FileReader(profile)) {
			final Map<String, Object> variables = yaml.load(reader);
			variables.forEach((k, v) -> {
				final Message variable = new Message("Variable").set("name", k);
				((Map<String, String>) v).forEach(variable::set);
				profileMessage.add(variable);
			});
			return profileMessage;
		} catch (IOException e) {
			Logger.error(e);
			return profileMessage;
		}
	}

	/**
	 * Example: the id "acme.sales.model" matches profiles named acme.sales.model, acme, sales or
	 * model, ignoring case.
	 */
	private boolean isSuitable(String profile, Message message) {
		final String id = message.get("id").asString();
		if (profile.equalsIgnoreCase(id)) return true;
		final String[] tokens = id.split("\\.");
		return IntStream.iterate(tokens.length - 1, i -> i >= 0, i -> i - 1).anyMatch(i -> profile.equalsIgnoreCase(tokens[i]));
	}


	protected void seal(Collection<File> sessions) {
		FileDatalake datalake = new FileDatalake(box.datalakeRoot());
		// Backups are made before sealing, so a failed seal can move each tub back from .bak to
		// .zim.
		List<File> backups = backup(sessions, datalake);
		try {
			new EventSessionSealer(datalake, stage, box.archetype().tmp().root(), box.archetype().tmp().root()).seal();
		} catch (Exception e) {
			Logger.error(e);
			rollBack(backups);
			throw new BigBangException("Assertions not sealed: " + e.getMessage(), e);
		}
	}

	private static List<File> backup(Collection<File> sessions, FileDatalake datalake) {
		List<File> backups = new ArrayList<>();
		sessions.forEach(session -> {
			Fingerprint fingerprint = Fingerprint.of(session);
			File tub = tub(datalake, fingerprint);
			// Tubs that do not exist get no backup, nor does a tub whose rename failed.
			File backup = tub == null ? null : backup(tub);
			if (backup != null) backups.add(backup);
		});
		return backups;
	}

	private static File tub(FileDatalake datalake, Fingerprint fingerprint) {
		Datalake.Store<MessageEvent> store = datalake.messageStore();
		// The tub is looked up by the fingerprint's tank, source and timetag, and must be
		// file-based for the cast below.
		Datalake.Store.Tub<MessageEvent> tub = store.tank(fingerprint.tank()).source(fingerprint.source()).tub(fingerprint.timetag());
		return tub == null ? null : ((FileTub) tub).file();
	}

	private static void rollBack(List<File> backups) {
		backups.forEach(backup -> {
			try {
				// Swapping .bak back to .zim in the path undoes the backup rename. A failed move
				// is logged, and the remaining backups are still restored.
				File tub = new File(backup.getAbsolutePath().replace(".bak", ".zim"));
				Files.move(backup.toPath(), tub.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException ex) {
				Logger.error(ex);
			}
		});
	}

	private String clean(String ss) {
		// Example: "sales?author=big-bang" becomes "sales"; a source without "?" is kept whole.
		return ss.contains("?") ? ss.substring(0, ss.indexOf("?")) : ss;
	}

	private static File backup(File tub) {
		try {
			// REPLACE_EXISTING overwrites an older .bak. Returning null on failure means the
			// caller keeps no record of this tub.
			File backup = new File(tub.getAbsolutePath().replace(".zim", ".bak"));
			Files.move(tub.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			return backup;
		} catch (IOException e) {
			Logger.error(e);
			return null;
		}
	}
}
