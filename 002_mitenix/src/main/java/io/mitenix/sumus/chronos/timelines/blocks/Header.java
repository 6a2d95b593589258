package io.mitenix.sumus.chronos.timelines.blocks;

import io.mitenix.sumus.chronos.InvalidChronosBlockMarkException;
import io.mitenix.sumus.chronos.TimelineStore;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

/**
 * Fixed 512-byte header block. Instants that are not set are held as Instant.EPOCH and reported as
 * null by the getters.
 */
public class Header implements TimelineStore.Header {

	public static final int SIZE = 512;

	public String sensor;
	public long sensorModelPosition = 0;
	public long timeModelPosition = 0;
	public long recordCount = 0;
	public Instant first = Instant.EPOCH;
	public Instant last = Instant.EPOCH;
	public Instant next = Instant.EPOCH;

	public Header() {
	}

	public Header(String sensor) {
		setSensor(sensor);
	}

	@Override
	public String sensor() {
		return this.sensor;
	}

	@Override
	public long sensorModelPosition() {
		return sensorModelPosition;
	}

	@Override
	public long timeModelPosition() {
		return timeModelPosition;
	}

	@Override
	public long recordCount() {
		return this.recordCount;
	}

	@Override
	public Instant first() {
		return this.first == Instant.EPOCH ? null : this.first;
	}

	@Override
	public Instant last() {
		return this.last == Instant.EPOCH ? null : this.last;
	}

	@Override
	public Instant next() {
		return this.next == Instant.EPOCH ? null : this.next;
	}

	public void setSensor(String sensor) {
		// The limit is 255 UTF-8 bytes, not characters. For example, 100 three-byte characters
		// make 300 bytes and are rejected. The limit keeps the serialized header within SIZE.
		if (sensor.getBytes(StandardCharsets.UTF_8).length > 0xFF)
			throw new IllegalArgumentException("Sensor name length must be < 255 bytes (UTF-8)");

		this.sensor = sensor;
	}

	public void setTimeModel(long position, TimelineStore.TimeModel timeModel) {
		setInstant(timeModel);
		timeModelPosition = position;
	}

	public void setInstant(TimelineStore.TimeModel timeModel) {
		// first is kept only once records exist. Otherwise it restarts at the time model's
		// instant, and next always does.
		this.first = this.first != Instant.EPOCH && this.recordCount != 0 ? this.first : timeModel.instant();
		this.next = timeModel.instant();
	}

	public void step(TimelineStore.TimeModel timeModel) {
		// Each step consumes next: last becomes that instant, next moves one period on, and the
		// count grows by one. first is taken from next only while it is still unset.
		this.first = this.first == Instant.EPOCH ? this.next : this.first;
		this.last = this.next;
		this.next = timeModel.next(this.last);
		this.recordCount++;
	}

	public void setSensorModel(long position) {
		sensorModelPosition = position;
	}

	public static ByteBuffer serialize(TimelineStore.Header header) {
		// clear() resets position to 0 and limit to 512, so the caller gets the whole block.
		return serialize(header, ByteBuffer.allocate(SIZE)).clear();
	}

	public static ByteBuffer serialize(TimelineStore.Header header, ByteBuffer buffer) {
		// Layout is a 2-byte mark, six longs (48 bytes), a 2-byte length and the sensor bytes.
		// That is at most 2 + 48 + 2 + 255 = 307 bytes, so it fits in 512.
		int initialPosition = buffer.position();

		// Serialize the mark that indicates the start of this block.
		buffer.putShort((short) 20485);
		// Serialize the 'total records' field.
		buffer.putLong(header.recordCount());
		// Serialize the offset to the sensor model.
		// If this block doesn't have a sensor model, it's offset will be 0.
		buffer.putLong(header.sensorModelPosition());
		// Serialize the offset to the time model.
		// If this block doesn't have a time model, it's offset will be 0.
		buffer.putLong(header.timeModelPosition());
		// Serialize the first instant, epoch if it is not set.
		buffer.putLong(header.first() == null ? Instant.EPOCH.toEpochMilli() : header.first().toEpochMilli());
		// Serialize the last instant, epoch if it is not set.
		buffer.putLong(header.last() == null ? Instant.EPOCH.toEpochMilli() : header.last().toEpochMilli());
		// Serialize the next instant, epoch if it is not set.
		buffer.putLong(header.next() == null ? Instant.EPOCH.toEpochMilli() : header.next().toEpochMilli());
		// Encode the `sensor` field using UTF-8 and serialize its length and bytes.
		byte[] sensorUTF8 = header.sensor().getBytes(StandardCharsets.UTF_8);
		buffer.putShort((short) sensorUTF8.length);
		buffer.put(sensorUTF8);

		// Move buffer position to the end of the header block.
		buffer.position(initialPosition + SIZE);

		// The position is left at the end of the 512-byte block, so the next block follows it.
		// Bytes after the sensor name are not written.
		return buffer;
	}

	public static TimelineStore.Header deserialize(ByteBuffer buffer) {
		return deserialize(buffer, new Header());
	}

	public static Header deserialize(ByteBuffer buffer, Header header) {
		short mark = buffer.getShort();

		if (mark != 20485) {
			throw new InvalidChronosBlockMarkException("Header", (short) 20485, mark);
		}

		header.recordCount = buffer.getLong();
		header.sensorModelPosition = buffer.getLong();
		header.timeModelPosition = buffer.getLong();
		header.first = Instant.ofEpochMilli(buffer.getLong());
		header.last = Instant.ofEpochMilli(buffer.getLong());
		header.next = Instant.ofEpochMilli(buffer.getLong());
		short length = buffer.getShort();
		// The length is checked before allocating, so a corrupt header cannot ask for more bytes
		// than the buffer holds.
		if (length < 0 || length > buffer.remaining())
			throw new IllegalArgumentException("Invalid sensor name length: " + length);
		byte[] bytes = new byte[length];
		// Reading stops after the sensor bytes. The position is not moved to the end of the
		// 512-byte block.
		buffer.get(bytes);
		header.sensor = new String(bytes, StandardCharsets.UTF_8);

		return header;
	}

}
