/*
 * Describes a regular time grid as a start instant plus a Period, and delegates stepping to that
 * Period. The block is a fixed 14 bytes: a mark, the start as epoch milliseconds, the period
 * amount as a short and the ChronoUnit ordinal as a short. Deserialization reads either the full
 * block or only the 12 bytes after a mark the caller has already consumed.
 */
package io.mitenix.sumus.chronos.timelines.blocks;

import io.mitenix.sumus.chronos.Period;
import io.mitenix.sumus.chronos.TimelineFile;
import io.mitenix.sumus.chronos.TimelineStore;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

public class TimeModel implements TimelineStore.TimeModel {

	/**
	 * 2 bytes of mark, 8 of instant, 2 of amount and 2 of unit make 14.
	 */
	public static final int SIZE = 14;

	private final Instant instant;
	private final Period period;

	public TimeModel(Instant instant, Period period) {
		this.instant = instant;
		this.period = period;
	}

	@Override
	public Instant instant() {
		return this.instant;
	}

	@Override
	public Period period() {
		return this.period;
	}

	@Override
	public ChronoUnit unit() {
		return this.period.unit;
	}

	@Override
	public long duration() {
		return this.period.duration();
	}

	@Override
	public Instant next(Instant instant) {
		// Stepping is done entirely by the Period, so the start instant plays no part here.
		return period.next(instant);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		TimelineStore.TimeModel timeModel = (TimelineStore.TimeModel) o;
		return Objects.equals(instant, timeModel.instant())
				&& Objects.equals(period, timeModel.period());
	}

	@Override
	public int hashCode() {
		return Objects.hash(instant, period);
	}

	@Override
	public String toString() {
		return "from " + instant + " each " + period;
	}

	public static ByteBuffer serialize(TimelineStore.TimeModel timeModel) {
		// The buffer is exactly SIZE bytes, and clear() rewinds it to byte 0 for the caller to
		// read or write out.
		return serialize(timeModel, ByteBuffer.allocate(SIZE)).clear();
	}

	public static ByteBuffer serialize(TimelineStore.TimeModel timeModel, ByteBuffer buffer) {
		// Serialize the mark that indicates the start of this block.
		buffer.putShort(TimelineFile.TIME_MODEL_MARK);
		// Serialize the starting instant as epoch milliseconds.
		buffer.putLong(timeModel.instant().toEpochMilli());
		// Serialize the period amount and the ordinal of its unit, each as 16 bits.
		buffer.putShort((short) timeModel.period().amount);
		// The amount is narrowed to 16 bits, and the unit is stored by its ordinal, which
		// deserialize maps back through ChronoUnit.values().
		buffer.putShort((short) timeModel.period().unit.ordinal());

		return buffer;
	}

	public static TimelineStore.TimeModel deserialize(ReadableByteChannel channel, boolean readMark) throws IOException {
		// Without the mark, only the remaining 12 bytes are read.
		ByteBuffer buffer = ByteBuffer.allocate(readMark ? SIZE : SIZE - Short.BYTES);
		while (buffer.hasRemaining()) if (channel.read(buffer) < 0) throw new EOFException();
		// Move the buffer position to the beginning of the starting instant
		// of the time model.
		buffer.position(readMark ? Short.BYTES : 0);
		// The instant comes back at millisecond precision, because serialize wrote toEpochMilli().
		Instant instant = Instant.ofEpochMilli(buffer.getLong());
		short periodAmount = buffer.getShort();
		short periodUnit = buffer.getShort();

		// The unit is recovered by indexing ChronoUnit.values() with the stored ordinal.
		return new TimeModel(instant, new Period(periodAmount, ChronoUnit.values()[periodUnit]));
	}
}
