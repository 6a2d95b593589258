/*
 * Models one application-monitoring reading as a MeasurementEvent holding six doubles whose
 * positions line up with the six descriptors in declaredMagnitudes. Constructors either start a
 * zero-filled reading stamped now or at a given instant, or rebuild one from another event or a
 * Message. The chained setters then fill slots, and toMessageEvent writes source, time,
 * descriptors and values under the same keys the Message constructor reads back.
 */
package io.mitenix.cosmos.datahub.measurements.monitoring;

import io.mitenix.alexandria.event.measurement.MeasurementEvent;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;

import java.io.Serializable;
import java.time.Instant;
import java.util.Arrays;

public class Application extends MeasurementEvent implements Serializable {

    /**
     * Each entry is a name followed by semicolon-separated key=value settings, so the first
     * becomes "usage.RAM;unit=MB;format=%,.2f;operator=avg;tail=UP;distribution=Normal". Entry i
     * describes values[i], so reordering entries here shifts the meaning of every getter and
     * setter.
     */
    private static final String[] declaredMagnitudes = new String[] {
            "usage.RAM;" + String.join(";", "unit=MB", "format=%,.2f", "operator=avg", "tail=UP", "distribution=Normal"),
            "usage.CPU;" + String.join(";", "unit=%", "format=%,.2f", "operator=avg", "max=100", "tail=UP"),
            "usage.threads;" + String.join(";", "format=%d", "operator=avg", "tail=UP", "distribution=Normal"),
            "usage.files;" + String.join(";", "format=%d", "operator=avg", "tail=UP", "distribution=Normal"),
            "data.read;" + String.join(";", "unit=MB", "format=%,.0f", "operator=avg", "tail=UP"),
            "data.written;" + String.join(";", "unit=MB", "format=%,.0f", "operator=avg", "tail=UP")
    };

    public Application(String ss) {
        super("Application", ss, Instant.now(), declaredMagnitudes, new double[6]);
    }

    /**
     * The sensor is appended as a query-style suffix: ss "host1" with sensor "jvm" gives the
     * source "host1?sensor=jvm".
     */
    public Application(String ss, String sensor) {
        super("Application", ss+"?sensor="+ sensor, Instant.now(), declaredMagnitudes, new double[6]);
    }

    public Application(String ss, String sensor, Instant ts) {
        super("Application", ss+"?sensor="+ sensor, ts, declaredMagnitudes, new double[6]);
    }

    public Application(MeasurementEvent event) {
        super("Application", event.ss(), event.ts(), event.magnitudes(), event.values());
    }

    /**
     * Values arrive as strings and are parsed one by one with Double.parseDouble, so a non-numeric
     * entry throws NumberFormatException; the descriptor list comes from the message, not from
     * declaredMagnitudes.
     */
    public Application(Message message) {
        super("Application", message.get("ss").asString(), message.get("ts").asInstant(),
                message.get("magnitudes").as(String[].class), Arrays.stream(message.get("values").as(String[].class)).mapToDouble(Double::parseDouble).toArray()
        );
    }

    public double usageRAM() {
        return this.values[0];
    }

    public double usageCPU() {
        return this.values[1];
    }

    public double usageThreads() {
        return this.values[2];
    }

    public double usageFiles() {
        return this.values[3];
    }

    public double dataRead() {
        return this.values[4];
    }

    public double dataWritten() {
        return this.values[5];
    }

    /**
     * Setters write in place and return this, so calls chain as in usageRAM(512).usageCPU(37.5).
     */
    public Application usageRAM(double value) {
        this.values[0] = value;
        return this;
    }

    public Application usageCPU(double value) {
        this.values[1] = value;
        return this;
    }

    public Application usageThreads(double value) {
        this.values[2] = value;
        return this;
    }

    public Application usageFiles(double value) {
        this.values[3] = value;
        return this;
    }

    public Application dataRead(double value) {
        this.values[4] = value;
        return this;
    }

    public Application dataWritten(double value) {
        this.values[5] = value;
        return this;
    }

    @Override
    public MessageEvent toMessageEvent() {
        Message message = new Message(this.getClass().getSimpleName());
        message.set("ts", this.ts);
        message.set("ss", this.source);
        // Descriptors and then values are appended in array order, keeping the i-th descriptor
        // paired with the i-th value.
        Arrays.stream(this.magnitudes).forEach(m -> message.append("magnitudes", m.toString()));
        Arrays.stream(this.values).forEach(m -> message.append("values", m));
        return new MessageEvent(message);
    }

}
