// Stand-in for the sumus chronos TimelineStore: a .timeline file (header, sensor model, time model and data blocks) and its block interfaces.
package io.mitenix.sumus.chronos;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

public interface TimelineStore {

	static TimelineStore of(File file) throws IOException {
		return TimelineFile.open(file);
	}

	TimeModel timeModel();

	SensorModel sensorModel();

	Instant first();

	Instant last();

	Timeline timeline() throws IOException;

	interface Header {
		String sensor();

		long sensorModelPosition();

		long timeModelPosition();

		long recordCount();

		Instant first();

		Instant last();

		Instant next();
	}

	interface SensorModel {
		Magnitude[] magnitudes();

		Magnitude get(int index);

		Magnitude get(String magnitude);

		int indexOf(Magnitude magnitude);

		int indexOf(String magnitude);

		int size();

		boolean has(String magnitude);

		boolean has(Magnitude magnitude);
	}

	interface TimeModel {
		Instant instant();

		Period period();

		ChronoUnit unit();

		long duration();

		Instant next(Instant instant);
	}

	interface Data extends Iterable<Data.Record> {
		int numRecords();

		int numMeasurementsPerRecord();

		int recordByteSize();

		ByteBuffer dataBuffer();

		Record record(int index);

		interface Record {
			int index();

			Instant instant();

			double[] values();

			double get(int index);

			int byteSize();

			int numMeasurements();
		}
	}
}
