/*
 * Captures statistics for one database statement as five values: executions, logical reads,
 * logical writes, CPU time and elapsed time, in that index order. Constructors either seed a
 * zero-filled array with declaredMagnitudes or adopt the descriptors and values of another event
 * or Message. toMessageEvent emits them under the keys the Message constructor expects, so the two
 * round-trip.
 */
package io.mitenix.cosmos.datahub.measurements.monitoring;

import io.mitenix.alexandria.event.measurement.MeasurementEvent;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;

import java.io.Serializable;
import java.time.Instant;
import java.util.Arrays;

public class RdbmsStatement extends MeasurementEvent implements Serializable {

    /**
     * Unlike the other monitoring types these descriptors carry no operator key, and time.elapsed
     * omits distribution and lists its keys in another order; time.CPU joins to
     * "time.CPU;unit=seconds;format=%,.0f;tail=UP;distribution=Normal". Format %,.0f rounds to
     * whole numbers with grouping, so 12345.6 prints as "12,346".
     */
    private static final String[] declaredMagnitudes = new String[] {
            "usage.executions;" + String.join(";", "format=%,.0f", "tail=UP", "distribution=Normal"),
            "usage.logical.reads;" + String.join(";", "format=%,.0f", "tail=UP", "distribution=Normal"),
            "usage.logical.writes;" + String.join(";", "format=%,.0f", "tail=UP", "distribution=Normal"),
            "time.CPU;" + String.join(";", "unit=seconds", "format=%,.0f", "tail=UP", "distribution=Normal"),
            "time.elapsed;" + String.join(";", "unit=seconds", "tail=UP","format=%,.0f")
    };

    public RdbmsStatement(String ss) {
        super("RdbmsStatement", ss, Instant.now(), declaredMagnitudes, new double[5]);
    }

    /**
     * The sensor name becomes a query-style suffix, so ss "db01" and sensor "stmt" give the source
     * "db01?sensor=stmt".
     */
    public RdbmsStatement(String ss, String sensor) {
        super("RdbmsStatement", ss+"?sensor="+ sensor, Instant.now(), declaredMagnitudes, new double[5]);
    }

    public RdbmsStatement(String ss, String sensor, Instant ts) {
        super("RdbmsStatement", ss+"?sensor="+ sensor, ts, declaredMagnitudes, new double[5]);
    }

    public RdbmsStatement(MeasurementEvent event) {
        super("RdbmsStatement", event.ss(), event.ts(), event.magnitudes(), event.values());
    }

    public RdbmsStatement(Message message) {
        super("RdbmsStatement", message.get("ss").asString(), message.get("ts").asInstant(),
                message.get("magnitudes").as(String[].class), Arrays.stream(message.get("values").as(String[].class)).mapToDouble(Double::parseDouble).toArray()
        );
    }

    public double usageExecutions() {
        return this.values[0];
    }

    public double usageLogicalReads() {
        return this.values[1];
    }

    public double usageLogicalWrites() {
        return this.values[2];
    }

    public double timeCPU() {
        return this.values[3];
    }

    public double timeElapsed() {
        return this.values[4];
    }

    /**
     * Setters overwrite one slot and return this, letting a caller write
     * usageExecutions(10).timeCPU(2.5) in one chain.
     */
    public RdbmsStatement usageExecutions(double value) {
        this.values[0] = value;
        return this;
    }

    public RdbmsStatement usageLogicalReads(double value) {
        this.values[1] = value;
        return this;
    }

    public RdbmsStatement usageLogicalWrites(double value) {
        this.values[2] = value;
        return this;
    }

    public RdbmsStatement timeCPU(double value) {
        this.values[3] = value;
        return this;
    }

    public RdbmsStatement timeElapsed(double value) {
        this.values[4] = value;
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
