// Stand-in for the datahub's chronos store: timelines from measurement events, status reels from monitoring.Status, and indicators, in files under a root folder.
package io.mitenix.standin.datahub;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.measurement.MeasurementEvent;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.message.Message;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart.Indicator;
import io.mitenix.cosmos.datahub.messages.monitoring.Status;
import io.mitenix.sumus.chronos.Magnitude;
import io.mitenix.sumus.chronos.ReelFile;
import io.mitenix.sumus.chronos.TimelineFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Layout under the root: timelines/&lt;Type&gt;/&lt;sensor&gt;.timeline (one per measurement type and sensor),
 * reels/Status/&lt;observable&gt;.reel and indicators/&lt;Type&gt;.&lt;magnitude&gt;.indicator (last value of each
 * sensor). The sensor of a measurement is the "sensor" parameter of its ss, or the ss itself.
 */
public class Chronos {

	private static final Set<String> MEASUREMENTS = Set.of("Computer", "Application", "Switch", "Wireless", "Camera", "CellularGateway", "RdbmsStatement", "Analysis");
	private static final String STATUS = "Status";

	private final File root;
	private final Map<File, TimelineFile> timelines = new HashMap<>();
	private final Map<File, ReelFile> reels = new HashMap<>();
	private final Map<File, Map<String, Indicator.Shot>> indicators = new HashMap<>();

	public Chronos(File root) {
		this.root = root;
	}

	/**
	 * Records the event and returns the notifications ("&lt;type&gt;\0&lt;id&gt;") of the timelines and reels it changed.
	 */
	public synchronized List<String> record(Event event) {
		try {
			if (MEASUREMENTS.contains(event.type())) return recordMeasurement(event);
			if (STATUS.equals(event.type())) return recordStatus(event);
		} catch (Exception e) {
			Logger.error("Could not record " + event.type() + " of " + event.ss() + ": " + e.getMessage(), e);
		}
		return List.of();
	}

	private List<String> recordMeasurement(Event event) throws IOException {
		String[] magnitudes;
		double[] values;
		if (event instanceof MeasurementEvent measurement) {
			magnitudes = measurement.magnitudes();
			values = measurement.values();
		} else {
			Message message = ((MessageEvent) event).toMessage();
			magnitudes = message.get("magnitudes").as(String[].class);
			values = Arrays.stream(message.get("values").as(String[].class)).mapToDouble(Double::parseDouble).toArray();
		}
		String sensor = sensorOf(event.ss());
		Map<String, Double> record = new LinkedHashMap<>();
		for (int i = 0; i < magnitudes.length && i < values.length; i++) record.put(magnitudes[i], values[i]);
		File file = file("timelines", sensor, event.type(), ".timeline");
		TimelineFile timeline = timelines.get(file);
		if (timeline == null) timelines.put(file, timeline = file.exists() ? TimelineFile.open(file) : TimelineFile.create(file, sensor));
		timeline.append(event.ts(), record);
		for (Map.Entry<String, Double> entry : record.entrySet())
			if (!Double.isNaN(entry.getValue())) updateIndicator(event.type() + "." + camelCase(new Magnitude(entry.getKey()).label), sensor, new Indicator.Shot(event.ts(), entry.getValue()));
		return List.of(event.type() + "\0" + sensor);
	}

	private List<String> recordStatus(Event event) throws IOException {
		Status status = event instanceof Status s ? s : new Status(((MessageEvent) event).toMessage());
		String observable = status.observable() != null ? status.observable() : status.ss();
		File file = file("reels", observable, STATUS, ".reel");
		ReelFile reel = reels.get(file);
		if (reel == null) reels.put(file, reel = file.exists() ? ReelFile.open(file) : ReelFile.create(file, status.ts()));
		if (reel.append(status.ts(), status.group() != null ? status.group() : "", status.signals()).isEmpty()) return List.of();
		return List.of(STATUS + "\0" + observable);
	}

	private void updateIndicator(String id, String sensor, Indicator.Shot shot) throws IOException {
		File file = new File(root, "indicators/" + safe(id) + ".indicator");
		Map<String, Indicator.Shot> shots = indicators.get(file);
		if (shots == null) indicators.put(file, shots = file.exists() ? load(file) : new HashMap<>());
		shots.put(sensor, shot);
		file.getParentFile().mkdirs();
		File temp = new File(file.getPath() + ".tmp");
		Indicator.serialize(new Indicator(shots), new FileOutputStream(temp));
		Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static Map<String, Indicator.Shot> load(File file) throws IOException {
		try (InputStream stream = new FileInputStream(file)) {
			return new HashMap<>(Indicator.load(stream).shots());
		}
	}

	/**
	 * Comma-separated absolute paths of the files of a kind: "timelines", "reels" or "indicators".
	 */
	public String list(String kind) {
		File folder = new File(root, kind);
		if (!folder.exists()) return "";
		String extension = "." + kind.substring(0, kind.length() - 1);
		try (Stream<java.nio.file.Path> paths = Files.walk(folder.toPath())) {
			return paths.map(p -> p.toFile().getAbsolutePath()).filter(p -> p.endsWith(extension)).sorted().collect(Collectors.joining(","));
		} catch (IOException e) {
			Logger.error(e);
			return "";
		}
	}

	/**
	 * The file of a timeline, reel or indicator (type is not used for indicators), or null if there is none.
	 */
	public File file(String kind, String id, String type) {
		File file = switch (kind) {
			case "timelines", "timeline" -> file("timelines", id, type, ".timeline");
			case "reels", "reel" -> file("reels", id, type, ".reel");
			case "indicators", "indicator" -> new File(root, "indicators/" + safe(id) + ".indicator");
			default -> null;
		};
		return file != null && file.exists() ? file.getAbsoluteFile() : null;
	}

	private File file(String kind, String id, String type, String extension) {
		return new File(root, kind + "/" + safe(type) + "/" + safe(id) + extension);
	}

	/**
	 * Colons become dashes, as the datamart keys its nodes; separators would leave the type folder.
	 */
	private static String safe(String name) {
		return name.replace(":", "-").replace("/", "-").replace(File.separator, "-");
	}

	private static String sensorOf(String ss) {
		int index = ss.indexOf("?");
		if (index < 0) return ss;
		for (String parameter : ss.substring(index + 1).split("&"))
			if (parameter.startsWith("sensor=")) return parameter.substring("sensor=".length());
		return ss.substring(0, index);
	}

	/**
	 * "usage.RAM" gives "usageRAM", "temperature.kernel" gives "temperatureKernel".
	 */
	private static String camelCase(String label) {
		String[] parts = label.split("\\.");
		StringBuilder builder = new StringBuilder(parts[0]);
		for (String part : Arrays.asList(parts).subList(1, parts.length))
			if (!part.isEmpty()) builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		return builder.toString();
	}
}
