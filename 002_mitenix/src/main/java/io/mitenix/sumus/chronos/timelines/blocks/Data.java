/*
 * Wraps a byte buffer of fixed-size records, each holding the same number of 8-byte doubles, and
 * pairs record number i with instants[i]. Records are light views that only compute a byte offset
 * and read doubles on demand, so values always come from the live buffer. The record count and the
 * measurement count are both derived from recordByteSize rather than stored separately.
 */
package io.mitenix.sumus.chronos.timelines.blocks;

import io.mitenix.sumus.chronos.TimelineStore;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Iterator;
import java.util.stream.IntStream;

public class Data implements TimelineStore.Data {

	public static final int HEADER_SIZE = 6;
	public static final int MEASUREMENT_BYTE_SIZE = Double.BYTES;

	private final long position;
	private final int recordByteSize;
	private final Instant[] instants;
	private final ByteBuffer buffer;

	public Data(long position, Instant[] instants, int numMeasurementsPerRecord, ByteBuffer buffer) {
		this.position = position;
		this.instants = instants;
		// Each measurement is one double, so 3 measurements per record give 24 bytes per record.
		this.recordByteSize = numMeasurementsPerRecord * MEASUREMENT_BYTE_SIZE;
		this.buffer = buffer;
	}

	public long position() {
		return position;
	}

	@Override
	public int numRecords() {
		// Integer division drops any trailing partial record: 50 remaining bytes with 24-byte
		// records gives 2.
		return buffer.remaining() / recordByteSize;
	}

	@Override
	public int numMeasurementsPerRecord() {
		return recordByteSize / MEASUREMENT_BYTE_SIZE;
	}

	@Override
	public int recordByteSize() {
		return recordByteSize;
	}

	@Override
	public ByteBuffer dataBuffer() {
		return this.buffer;
	}

	@Override
	public TimelineStore.Data.Record record(int index) {
		return new Record(index);
	}

	@Override
	public Iterator<TimelineStore.Data.Record> iterator() {
		// The count is taken once, when the iterator is created, and each Record is built lazily
		// as iteration advances.
		return IntStream.range(0, numRecords())
				.<TimelineStore.Data.Record>mapToObj(index -> new Record(index))
				.iterator();
	}

	public static int calculateRecordByteSize(int numMeasurements) {
		return numMeasurements * MEASUREMENT_BYTE_SIZE;
	}

	public class Record implements TimelineStore.Data.Record {

		private final int index;
		private final int offset;

		private Record(int index) {
			this.index = index;
			// The offset is absolute from the start of the buffer, since get uses absolute reads
			// that ignore the buffer position: record 2 with 24-byte records starts at byte 48.
			this.offset = index * recordByteSize;
		}

		@Override
		public int index() {
			return index;
		}

		@Override
		public Instant instant() {
			return instants[index];
		}

		@Override
		public double[] values() {
			double[] values = new double[numMeasurements()];
			for (int i = 0; i < values.length; i++) {
				values[i] = get(i);
			}
			return values;
		}

		@Override
		public double get(int i) {
			// Only the measurement index is checked here; with 24-byte records, get(1) on record 2
			// reads bytes 56 to 63.
			if (i >= 0 && i < numMeasurements()) {
				return buffer.getDouble(offset + (i * MEASUREMENT_BYTE_SIZE));
			} else {
				throw new IndexOutOfBoundsException("Index must be >= 0 && < " + numMeasurements());
			}
		}

		@Override
		public int byteSize() {
			return recordByteSize();
		}

		@Override
		public int numMeasurements() {
			return numMeasurementsPerRecord();
		}
	}
}
