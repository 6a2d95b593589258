// Stand-in for the sumus chronos ReelFile: a .reel file, a plain text list of the On/Off shots of the signals of an observable.
package io.mitenix.sumus.chronos;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Format (UTF-8 text): a first line {@code start<TAB><instant>}, then one line per shot:
 * {@code <instant><TAB><group><TAB><On|Off><TAB><signal>}, instants in ISO-8601, in time order.
 */
public class ReelFile {

	private final File file;
	private final Instant start;
	private final List<Shot> shots = new ArrayList<>();
	private final Map<String, Shot> lastShots = new LinkedHashMap<>();

	private ReelFile(File file, Instant start) {
		this.file = file;
		this.start = start;
	}

	public static ReelFile open(File file) throws IOException {
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		if (lines.isEmpty() || !lines.get(0).startsWith("start\t")) throw new IOException("Not a reel file: " + file);
		ReelFile reelFile = new ReelFile(file, Instant.parse(lines.get(0).substring(6)));
		for (String line : lines.subList(1, lines.size())) {
			String[] fields = line.split("\t", 4);
			if (fields.length < 4) continue;
			reelFile.add(new Shot(Instant.parse(fields[0]), fields[1], fields[3], State.valueOf(fields[2])));
		}
		return reelFile;
	}

	public static ReelFile create(File file, Instant start) throws IOException {
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "start\t" + start + "\n", StandardCharsets.UTF_8);
		return new ReelFile(file, start);
	}

	/**
	 * Sets the signals of the group that are on at the instant: signals of the group that were on
	 * and are not listed get an Off shot, listed signals not on get an On shot. Returns the new shots.
	 */
	public List<Shot> append(Instant ts, String group, Collection<String> signals) throws IOException {
		List<Shot> shots = new ArrayList<>();
		for (Shot shot : lastShots.values())
			if (shot.group.equals(group) && shot.state == State.On && !signals.contains(shot.signal))
				shots.add(new Shot(ts, group, shot.signal, State.Off));
		for (String signal : new LinkedHashSet<>(signals))
			if (lastStateOf(signal) != State.On || !lastShots.get(signal).group.equals(group))
				shots.add(new Shot(ts, group, signal, State.On));
		StringBuilder text = new StringBuilder();
		for (Shot shot : shots) {
			add(shot);
			text.append(shot.ts).append('\t').append(shot.group).append('\t').append(shot.state).append('\t').append(shot.signal).append('\n');
		}
		if (!shots.isEmpty()) Files.writeString(file.toPath(), text, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
		return shots;
	}

	private void add(Shot shot) {
		shots.add(shot);
		lastShots.put(shot.signal, shot);
	}

	public Instant start() {
		return start;
	}

	/**
	 * Off for a signal without shots.
	 */
	public State lastStateOf(String signal) {
		Shot shot = lastShots.get(signal);
		return shot == null ? State.Off : shot.state;
	}

	/**
	 * The signals that are on now.
	 */
	public Set<String> signals() {
		return lastShots().stream().map(s -> s.signal).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * The last shot of the signal (On or Off), null for a signal without shots.
	 */
	public Shot lastShotOf(String signal) {
		return lastShots.get(signal);
	}

	/**
	 * The last shots of the signals that are on now (the callers read them as the current signals).
	 */
	public List<Shot> lastShots() {
		return lastShots.values().stream().filter(s -> s.state == State.On).toList();
	}

	public List<Shot> lastShots(String group) {
		return lastShots().stream().filter(s -> s.group.equals(group)).toList();
	}

	public List<Shot> lastShots(Group group) {
		return lastShots(group.name);
	}

	public Span reel() {
		return reel(start, Instant.now());
	}

	public Span reel(Instant from, Instant to) {
		return new Span(from, to);
	}

	public class Span {
		private final Instant from;
		private final Instant to;

		private Span(Instant from, Instant to) {
			this.from = from;
			this.to = to;
		}

		public Reel by(Period period) {
			return Reel.of(shots, from, to, period);
		}
	}
}
