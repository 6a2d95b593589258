/*
 * Represents one computer-monitoring sample of thirteen values, from memory, disk and CPU usage
 * through temperatures, network traffic and application counts. Index i of the values array is
 * described by entry i of declaredMagnitudes, and each getter and its same-named setter address
 * one fixed index. Instances built from a source start with all thirteen slots at 0.0; those built
 * from another event or a Message take both descriptors and values from that input. toMessageEvent
 * writes the fields under ss, ts, magnitudes and values, the same keys the Message constructor
 * reads.
 */
package io.mitenix.cosmos.datahub.measurements.monitoring;

import io.mitenix.alexandria.event.measurement.MeasurementEvent;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;

import java.io.Serializable;
import java.time.Instant;
import java.util.Arrays;

public class Computer extends MeasurementEvent implements Serializable {

    /**
     * Entries differ in operator: avg for most usage and temperature entries, sum for
     * data.received and data.sent, last for usage.threads and the three application counts. The
     * position of each entry is the index its accessors use, e.g. "temperature.kernel" is entry 6
     * and temperatureKernel() reads values[6].
     */
    private static final String[] declaredMagnitudes = new String[] {
            "usage.RAM;" + String.join(";", "unit=MB", "format=%,.2f", "operator=avg", "tail=UP", "distribution=Normal"),
            "usage.HDD;" + String.join(";", "unit=MB", "format=%,.2f", "operator=avg", "tail=UP", "distribution=Normal"),
            "usage.CPU;" + String.join(";", "unit=%", "format=%,.2f", "operator=avg", "tail=UP", "distribution=Normal"),
            "usage.system;" + String.join(";", "format=%,.2f", "operator=avg", "tail=UP", "distribution=Normal"),
            "usage.threads;" + String.join(";", "format=%d", "operator=last", "tail=UP", "distribution=Normal"),
            "usage.files;" + String.join(";", "format=%d", "operator=avg", "tail=UP", "distribution=Normal"),
            "temperature.kernel;" + String.join(";", "unit=ºC", "format=%,.0f", "operator=avg", "tail=UP", "distribution=Normal"),
            "temperature.external;" + String.join(";", "unit=ºC", "format=%,.0f", "operator=avg", "tail=UP", "distribution=Normal"),
            "data.received;" + String.join(";", "unit=MB", "format=%,.0f", "operator=sum", "tail=UP"),
            "data.sent;" + String.join(";", "unit=MB", "format=%,.0f", "operator=sum", "tail=UP"),
            "applications.system;" + String.join(";", "format=%d", "operator=last", "tail=UP", "distribution=Normal"),
            "applications.known;" + String.join(";", "format=%d", "operator=last", "tail=UP"),
            "applications.unknown;" + String.join(";", "format=%d", "operator=last", "tail=UP")
    };

    public Computer(String ss) {
        // The array length 13 must equal the number of descriptors above; adding a magnitude means
        // growing it in all three source-based constructors.
        super("Computer", ss, Instant.now(), declaredMagnitudes, new double[13]);
    }

    public Computer(String ss, String sensor) {
        super("Computer", ss+"?sensor="+ sensor, Instant.now(), declaredMagnitudes, new double[13]);
    }

    public Computer(String ss, String sensor, Instant ts) {
        super("Computer", ss+"?sensor="+ sensor, ts, declaredMagnitudes, new double[13]);
    }

    public Computer(MeasurementEvent event) {
        super("Computer", event.ss(), event.ts(), event.magnitudes(), event.values());
    }

    /**
     * Each entry of "values" is parsed with Double.parseDouble, so an unparsable string throws
     * NumberFormatException and stops construction; a message with fewer than thirteen values
     * makes the higher-index getters throw ArrayIndexOutOfBoundsException.
     */
    public Computer(Message message) {
        super("Computer", message.get("ss").asString(), message.get("ts").asInstant(),
                message.get("magnitudes").as(String[].class), Arrays.stream(message.get("values").as(String[].class)).mapToDouble(Double::parseDouble).toArray()
        );
    }

    public double usageRAM() {
        return this.values[0];
    }

    public double usageHDD() {
        return this.values[1];
    }

    public double usageCPU() {
        return this.values[2];
    }

    public double usageSystem() {
        return this.values[3];
    }

    public double usageThreads() {
        return this.values[4];
    }

    public double usageFiles() {
        return this.values[5];
    }

    public double temperatureKernel() {
        return this.values[6];
    }

    public double temperatureExternal() {
        return this.values[7];
    }

    public double dataReceived() {
        return this.values[8];
    }

    public double dataSent() {
        return this.values[9];
    }

    public double applicationsSystem() {
        return this.values[10];
    }

    public double applicationsKnown() {
        return this.values[11];
    }

    public double applicationsUnknown() {
        return this.values[12];
    }

    /**
     * Each setter overwrites one slot and returns this, so a sample can be filled in one chain
     * such as usageRAM(2048).usageCPU(12.5).temperatureKernel(55).
     */
    public Computer usageRAM(double value) {
        this.values[0] = value;
        return this;
    }

    public Computer usageHDD(double value) {
        this.values[1] = value;
        return this;
    }

    public Computer usageCPU(double value) {
        this.values[2] = value;
        return this;
    }

    public Computer usageSystem(double value) {
        this.values[3] = value;
        return this;
    }

    public Computer usageThreads(double value) {
        this.values[4] = value;
        return this;
    }

    public Computer usageFiles(double value) {
        this.values[5] = value;
        return this;
    }

    public Computer temperatureKernel(double value) {
        this.values[6] = value;
        return this;
    }

    public Computer temperatureExternal(double value) {
        this.values[7] = value;
        return this;
    }

    public Computer dataReceived(double value) {
        this.values[8] = value;
        return this;
    }

    public Computer dataSent(double value) {
        this.values[9] = value;
        return this;
    }

    public Computer applicationsSystem(double value) {
        this.values[10] = value;
        return this;
    }

    public Computer applicationsKnown(double value) {
        this.values[11] = value;
        return this;
    }

    public Computer applicationsUnknown(double value) {
        this.values[12] = value;
        return this;
    }

    @Override
    public MessageEvent toMessageEvent() {
        // Naming the message from getClass().getSimpleName() yields "Computer" here, but a
        // subclass would be named after itself.
        Message message = new Message(this.getClass().getSimpleName());
        message.set("ts", this.ts);
        message.set("ss", this.source);
        // Descriptors are appended one by one, so the "magnitudes" list grows to thirteen entries
        // in declared order, and the values loop that follows keeps the same order.
        Arrays.stream(this.magnitudes).forEach(m -> message.append("magnitudes", m.toString()));
        Arrays.stream(this.values).forEach(m -> message.append("values", m));
        return new MessageEvent(message);
    }

}
