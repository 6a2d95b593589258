// Stand-in for the sumus chronos timeline file: reads and appends .timeline files through the blocks of io.mitenix.sumus.chronos.timelines.blocks.
package io.mitenix.sumus.chronos;


import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static java.nio.file.StandardOpenOption.*;

/**
 * Layout: the 512-byte header, then sensor model, time model and data blocks in any order. A data
 * block is a 2-byte mark and a 4-byte byte length followed by records of doubles in the slots of the
 * current sensor model; record instants follow the current time model, one period per record.
 */
public class TimelineFile implements TimelineStore {

	public static final short SENSOR_MODEL_MARK = 26209;
	public static final short TIME_MODEL_MARK = 26208;
	public static final short DATA_MARK = 26210;
	private static final Period DEFAULT_PERIOD = Period.each(1, ChronoUnit.MINUTES);

	private final File file;
	private final io.mitenix.sumus.chronos.timelines.blocks.Header header;
	private TimelineStore.SensorModel sensorModel;
	private TimelineStore.TimeModel timeModel;
	private long dataPosition = -1;

	private TimelineFile(File file, io.mitenix.sumus.chronos.timelines.blocks.Header header, TimelineStore.SensorModel sensorModel, TimelineStore.TimeModel timeModel) {
		this.file = file;
		this.header = header;
		this.sensorModel = sensorModel;
		this.timeModel = timeModel;
	}

	public static TimelineFile open(File file) throws IOException {
		try (FileChannel channel = FileChannel.open(file.toPath(), READ)) {
			ByteBuffer buffer = ByteBuffer.allocate(io.mitenix.sumus.chronos.timelines.blocks.Header.SIZE);
			readFully(channel, buffer);
			io.mitenix.sumus.chronos.timelines.blocks.Header header = io.mitenix.sumus.chronos.timelines.blocks.Header.deserialize(buffer.flip(), new io.mitenix.sumus.chronos.timelines.blocks.Header());
			TimelineStore.SensorModel sensorModel = null;
			TimelineStore.TimeModel timeModel = null;
			if (header.sensorModelPosition() > 0)
				sensorModel = io.mitenix.sumus.chronos.timelines.blocks.SensorModel.deserialize(channel.position(header.sensorModelPosition()), true);
			if (header.timeModelPosition() > 0)
				timeModel = io.mitenix.sumus.chronos.timelines.blocks.TimeModel.deserialize(channel.position(header.timeModelPosition()), true);
			return new TimelineFile(file, header, sensorModel, timeModel);
		}
	}

	public static TimelineFile create(File file, String sensor) throws IOException {
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		io.mitenix.sumus.chronos.timelines.blocks.Header header = new io.mitenix.sumus.chronos.timelines.blocks.Header(sensor);
		try (FileChannel channel = FileChannel.open(file.toPath(), CREATE, WRITE, TRUNCATE_EXISTING)) {
			write(channel, 0, io.mitenix.sumus.chronos.timelines.blocks.Header.serialize(header));
		}
		return new TimelineFile(file, header, null, null);
	}

	@Override
	public TimelineStore.TimeModel timeModel() {
		return timeModel;
	}

	@Override
	public TimelineStore.SensorModel sensorModel() {
		return sensorModel;
	}

	@Override
	public Instant first() {
		return header.first();
	}

	@Override
	public Instant last() {
		return header.last();
	}

	/**
	 * Appends one record at the instant; values are keyed by magnitude definition or label. Magnitudes not yet in the sensor model extend it (a new sensor
	 * model block); an instant other than the expected next one starts a new time model block, unless
	 * the current time model has a single record, whose period then becomes the gap to this instant.
	 */
	public void append(Instant instant, Map<String, Double> values) throws IOException {
		instant = instant.truncatedTo(ChronoUnit.MILLIS);
		try (FileChannel channel = FileChannel.open(file.toPath(), READ, WRITE)) {
			if (sensorModel == null || !values.keySet().stream().allMatch(sensorModel::has)) {
				List<String> names = new ArrayList<>();
				if (sensorModel != null) Arrays.stream(sensorModel.magnitudes()).map(Magnitude::toString).forEach(names::add);
				values.keySet().stream().filter(k -> sensorModel == null || !sensorModel.has(k)).sorted().forEach(names::add);
				long position = channel.size();
				sensorModel = new io.mitenix.sumus.chronos.timelines.blocks.SensorModel(position, names.toArray(String[]::new));
				write(channel, position, io.mitenix.sumus.chronos.timelines.blocks.SensorModel.serialize(sensorModel));
				header.setSensorModel(position);
				dataPosition = -1;
			}
			if (timeModel == null || !instant.equals(header.next())) {
				Period gap = header.recordCount() > 0 && timeModel.instant().equals(header.last()) ? periodOf(header.last(), instant) : null;
				if (gap != null) {
					timeModel = new io.mitenix.sumus.chronos.timelines.blocks.TimeModel(timeModel.instant(), gap);
					write(channel, header.timeModelPosition(), io.mitenix.sumus.chronos.timelines.blocks.TimeModel.serialize(timeModel));
					header.next = timeModel.next(header.last);
				} else {
					long position = channel.size();
					timeModel = new io.mitenix.sumus.chronos.timelines.blocks.TimeModel(instant, timeModel == null ? DEFAULT_PERIOD : timeModel.period());
					write(channel, position, io.mitenix.sumus.chronos.timelines.blocks.TimeModel.serialize(timeModel));
					header.setTimeModel(position, timeModel);
					dataPosition = -1;
				}
			}
			if (dataPosition < 0) {
				dataPosition = channel.size();
				write(channel, dataPosition, ByteBuffer.allocate(io.mitenix.sumus.chronos.timelines.blocks.Data.HEADER_SIZE).putShort(DATA_MARK).putInt(0).flip());
			}
			Map<String, Double> byLabel = new HashMap<>();
			values.forEach((k, v) -> byLabel.put(new Magnitude(k).label, v));
			ByteBuffer record = ByteBuffer.allocate(io.mitenix.sumus.chronos.timelines.blocks.Data.calculateRecordByteSize(sensorModel.size()));
			for (Magnitude magnitude : sensorModel.magnitudes())
				record.putDouble(byLabel.getOrDefault(magnitude.label, Double.NaN));
			write(channel, channel.size(), record.flip());
			int length = (int) (channel.size() - dataPosition - io.mitenix.sumus.chronos.timelines.blocks.Data.HEADER_SIZE);
			write(channel, dataPosition + Short.BYTES, ByteBuffer.allocate(Integer.BYTES).putInt(length).flip());
			header.step(timeModel);
			write(channel, 0, io.mitenix.sumus.chronos.timelines.blocks.Header.serialize(header));
		}
	}

	@Override
	public Timeline timeline() throws IOException {
		Map<String, Magnitude> magnitudes = new LinkedHashMap<>();
		TreeMap<Instant, Map<String, Double>> rows = new TreeMap<>();
		try (FileChannel channel = FileChannel.open(file.toPath(), READ)) {
			channel.position(io.mitenix.sumus.chronos.timelines.blocks.Header.SIZE);
			TimelineStore.SensorModel sensorModel = null;
			TimelineStore.TimeModel timeModel = null;
			Instant next = null;
			ByteBuffer mark = ByteBuffer.allocate(Short.BYTES);
			while (readFully(channel, mark.clear())) {
				short value = mark.flip().getShort();
				if (value == SENSOR_MODEL_MARK) {
					sensorModel = io.mitenix.sumus.chronos.timelines.blocks.SensorModel.deserialize(channel, false);
					for (Magnitude magnitude : sensorModel.magnitudes()) magnitudes.putIfAbsent(magnitude.label, magnitude);
				} else if (value == TIME_MODEL_MARK) {
					timeModel = io.mitenix.sumus.chronos.timelines.blocks.TimeModel.deserialize(channel, false);
					next = timeModel.instant();
				} else if (value == DATA_MARK) {
					long position = channel.position() - Short.BYTES;
					ByteBuffer length = ByteBuffer.allocate(Integer.BYTES);
					if (!readFully(channel, length)) break;
					ByteBuffer records = ByteBuffer.allocate(length.flip().getInt());
					if (!readFully(channel, records) || sensorModel == null || timeModel == null) break;
					int count = records.capacity() / io.mitenix.sumus.chronos.timelines.blocks.Data.calculateRecordByteSize(sensorModel.size());
					Instant[] instants = new Instant[count];
					for (int i = 0; i < count; i++) {
						instants[i] = next;
						next = timeModel.next(next);
					}
					io.mitenix.sumus.chronos.timelines.blocks.Data data = new io.mitenix.sumus.chronos.timelines.blocks.Data(position, instants, sensorModel.size(), records.flip());
					for (TimelineStore.Data.Record record : data) {
						Map<String, Double> row = rows.computeIfAbsent(record.instant(), k -> new HashMap<>());
						for (int i = 0; i < record.numMeasurements(); i++) row.put(sensorModel.get(i).label, record.get(i));
					}
				} else throw new InvalidChronosBlockMarkException("Data", DATA_MARK, value);
			}
		}
		return new Timeline(magnitudes.values(), rows);
	}

	private static Period periodOf(Instant from, Instant to) {
		long gap = to.toEpochMilli() - from.toEpochMilli();
		if (gap <= 0) return null;
		if (gap % 60_000 == 0 && gap / 60_000 <= Short.MAX_VALUE) return Period.each((int) (gap / 60_000), ChronoUnit.MINUTES);
		if (gap % 1000 == 0 && gap / 1000 <= Short.MAX_VALUE) return Period.each((int) (gap / 1000), ChronoUnit.SECONDS);
		if (gap <= Short.MAX_VALUE) return Period.each((int) gap, ChronoUnit.MILLIS);
		return null;
	}

	private static boolean readFully(FileChannel channel, ByteBuffer buffer) throws IOException {
		while (buffer.hasRemaining()) if (channel.read(buffer) < 0) return false;
		return true;
	}

	private static void write(FileChannel channel, long position, ByteBuffer buffer) throws IOException {
		while (buffer.hasRemaining()) position += channel.write(buffer, position);
	}
}
