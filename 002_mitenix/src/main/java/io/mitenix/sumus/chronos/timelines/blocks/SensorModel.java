/*
 * Holds an ordered list of magnitudes and a hash index from each magnitude to its position, built
 * once in the constructor and used by every name-based lookup. The block is written as a mark, an
 * int byte length and the magnitudes joined by newlines in UTF-8, and it is read back from a
 * channel. A model built in memory has position -1, while one read from a seekable channel records
 * where its block starts.
 */
package io.mitenix.sumus.chronos.timelines.blocks;

import io.mitenix.sumus.chronos.Magnitude;
import io.mitenix.sumus.chronos.TimelineFile;
import io.mitenix.sumus.chronos.TimelineStore;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class SensorModel implements TimelineStore.SensorModel {

	static final int HEADER_SIZE = 6;
	static final String MAGNITUDE_SEPARATOR = "\n";

	private final long position;
	private final Magnitude[] magnitudes;
	private final Map<Magnitude, Integer> index;

	public SensorModel(String ... magnitudes) {
		// A position of -1 marks a model that was not read from a channel.
		this(-1L, magnitudes);
	}

	public SensorModel(long position, String ... magnitudes) {
		this(position, Arrays.stream(magnitudes).map(Magnitude::new).toArray(Magnitude[]::new));
	}

	public SensorModel(Magnitude ... magnitudes) {
		this(-1, magnitudes);
	}

	public SensorModel(long position, Magnitude ... magnitudes) {
		this.position = position;
		this.magnitudes = magnitudes;
		// The map is sized to the magnitude count, and initIndex fills it.
		this.index = new HashMap<>(magnitudes.length);
		initIndex(magnitudes);
	}

	public long position() {
		return position;
	}

	@Override
	public Magnitude[] magnitudes() {
		return magnitudes;
	}

	@Override
	public Magnitude get(int i) {
		// A negative index yields null, so get(String) returns null for an unknown name; an index
		// past the end throws ArrayIndexOutOfBoundsException.
		return  i >= 0 ? magnitudes[i] : null;
	}

	@Override
	public Magnitude get(String measurement) {
		return get(indexOf(new Magnitude(measurement)));
	}

	@Override
	public int indexOf(Magnitude magnitude) {
		return index.getOrDefault(magnitude, -1);
	}

	@Override
	public int indexOf(String magnitude) {
		return index.getOrDefault(new Magnitude(magnitude), -1);
	}

	@Override
	public int size() {
		return magnitudes.length;
	}

	@Override
	public boolean has(String measurement) {
		return index.containsKey(new Magnitude(measurement));
	}

	@Override
	public boolean has(Magnitude magnitude) {
		return index.containsKey(magnitude);
	}

	private void initIndex(Magnitude[] magnitudes) {
		for (int i = 0; i < magnitudes.length; i++) {
			// If a magnitude appears twice, the later put wins, so indexOf returns its last
			// position.
			index.put(magnitudes[i], i);
		}
	}

	@Override
	public boolean equals(Object o) {
		// The class check runs before the cast, so the cast to the interface cannot fail.
		if (o == null || getClass() != o.getClass()) return false;
		if (this == o) return true;
		return Arrays.equals(magnitudes, ((TimelineStore.SensorModel) o).magnitudes());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(magnitudes);
	}

	@Override
	public String toString() {
		return Arrays.stream(magnitudes).map(Magnitude::toString).collect(Collectors.joining(MAGNITUDE_SEPARATOR));
	}

	public static ByteBuffer serialize(TimelineStore.SensorModel sensorModel) {
		// For magnitudes "a" and "b" the payload is "a\nb", 3 bytes, so the buffer is 6 + 3 = 9
		// bytes; clear() then rewinds it to byte 0 for reading.
		byte[] utf8 = String.join(MAGNITUDE_SEPARATOR, sensorModel.magnitudes()).getBytes(StandardCharsets.UTF_8);
		return serialize(utf8, ByteBuffer.allocate(HEADER_SIZE + utf8.length)).clear();
	}

	/**
	 * Writes at the current position and does not flip, leaving the position just after the
	 * payload.
	 */
	public static ByteBuffer serialize(byte[] utf8, ByteBuffer buffer) {
		buffer.putShort(TimelineFile.SENSOR_MODEL_MARK);
		buffer.putInt(utf8.length);
		buffer.put(utf8);
		return buffer;
	}

	public static TimelineStore.SensorModel deserialize(ReadableByteChannel channel, boolean readMark) throws IOException {
		// The position is captured before any read, so it points at the block being decoded.
		long position = (channel instanceof SeekableByteChannel) ? ((SeekableByteChannel) channel).position() : -1L;
		// When the caller has already consumed the mark, the channel is 2 bytes past the block
		// start, so position 100 becomes 98.
		if(!readMark && position > 0) position -= Short.BYTES;

		// Read the size of the magnitude list and allocate buffer.
		ByteBuffer headerBuffer = ByteBuffer.allocate(readMark ? HEADER_SIZE : Integer.BYTES);
		while (headerBuffer.hasRemaining()) if (channel.read(headerBuffer) < 0) throw new EOFException();
		// An absolute read, so the length comes from byte 2 when the mark was read into this
		// buffer and from byte 0 otherwise.
		int length = headerBuffer.getInt(readMark ? Short.BYTES : 0);
		// On a seekable channel, a length larger than the bytes left is rejected before the buffer
		// is allocated.
		if (length < 0 || (channel instanceof SeekableByteChannel && length > remaining((SeekableByteChannel) channel)))
			throw new IOException("Invalid sensor model length: " + length);
		ByteBuffer utf8 = ByteBuffer.allocate(length);
		// Read the magnitude list string.
		while (utf8.hasRemaining()) if (channel.read(utf8) < 0) throw new EOFException();
		// Split the string to obtain the list of magnitudes.
		String[] magnitudes = new String(utf8.array(), StandardCharsets.UTF_8).split(MAGNITUDE_SEPARATOR, -1);
		return new SensorModel(position, magnitudes);
	}

	private static long remaining(SeekableByteChannel channel) throws IOException {
		// Clamped at zero in case the position lies beyond the channel size.
		return Math.max(0L, channel.size() - channel.position());
	}
}
