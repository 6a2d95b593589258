/*
 * Holds a cellular gateway reading of two values, power at index 0 and quality at index 1,
 * matching the order of declaredMagnitudes. New instances start at 0.0 in both slots until the
 * chained setters write them. toMessageEvent and the Message constructor share the keys ss, ts,
 * magnitudes and values, so a reading can be sent and rebuilt.
 */
package io.mitenix.cosmos.datahub.measurements.monitoring;

import io.mitenix.alexandria.event.measurement.MeasurementEvent;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;

import java.io.Serializable;
import java.time.Instant;
import java.util.Arrays;

public class CellularGateway extends MeasurementEvent implements Serializable {

    /**
     * Both descriptors use tail=DOWN and format %.1f, which prints one decimal place, so -71.26
     * shows as -71.3.
     */
    private static final String[] declaredMagnitudes = new String[] {
            "power;" + String.join(";", "format=%.1f", "operator=avg", "tail=DOWN", "distribution=Normal"),
            "quality;" + String.join(";", "format=%.1f", "operator=avg", "tail=DOWN", "distribution=Normal")
    };

    public CellularGateway(String ss) {
        super("CellularGateway", ss, Instant.now(), declaredMagnitudes, new double[2]);
    }

    public CellularGateway(String ss, String sensor) {
        super("CellularGateway", ss+"?sensor="+ sensor, Instant.now(), declaredMagnitudes, new double[2]);
    }

    /**
     * Takes the timestamp from the caller rather than Instant.now(), so the event time can differ
     * from the moment the object is built.
     */
    public CellularGateway(String ss, String sensor, Instant ts) {
        super("CellularGateway", ss+"?sensor="+ sensor, ts, declaredMagnitudes, new double[2]);
    }

    public CellularGateway(MeasurementEvent event) {
        super("CellularGateway", event.ss(), event.ts(), event.magnitudes(), event.values());
    }

    public CellularGateway(Message message) {
        super("CellularGateway", message.get("ss").asString(), message.get("ts").asInstant(),
                message.get("magnitudes").as(String[].class), Arrays.stream(message.get("values").as(String[].class)).mapToDouble(Double::parseDouble).toArray()
        );
    }

    public double power() {
        return this.values[0];
    }

    public double quality() {
        return this.values[1];
    }

    /**
     * Writes in place and returns this, so power(-70).quality(12) sets both slots in one
     * expression.
     */
    public CellularGateway power(double value) {
        this.values[0] = value;
        return this;
    }

    public CellularGateway quality(double value) {
        this.values[1] = value;
        return this;
    }

    @Override
    public MessageEvent toMessageEvent() {
        Message message = new Message(this.getClass().getSimpleName());
        message.set("ts", this.ts);
        message.set("ss", this.source);
        Arrays.stream(this.magnitudes).forEach(m -> message.append("magnitudes", m.toString()));
        Arrays.stream(this.values).forEach(m -> message.append("values", m));
        return new MessageEvent(message);
    }

}
