/*
 * Models one network switch reading of four values: data received, data sent, ports in use and
 * clients, stored in that index order to match declaredMagnitudes. Fresh instances hold zeros
 * until the chained setters fill them. toMessageEvent writes source, time, descriptors and values
 * under the same keys that the Message constructor parses back.
 */
package io.mitenix.cosmos.datahub.measurements.monitoring;

import io.mitenix.alexandria.event.measurement.MeasurementEvent;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;

import java.io.Serializable;
import java.time.Instant;
import java.util.Arrays;

public class Switch extends MeasurementEvent implements Serializable {

    /**
     * The traffic entries use operator=sum and the port and client counts operator=last; "clients"
     * joins to "clients;format=%d;operator=last;tail=UP;distribution=Normal".
     */
    private static final String[] declaredMagnitudes = new String[] {
            "data.received;" + String.join(";", "unit=MB", "format=%,.0f", "operator=sum", "tail=UP"),
            "data.sent;" + String.join(";", "unit=MB", "format=%,.0f", "operator=sum", "tail=UP"),
            "usage.ports;" + String.join(";", "format=%d", "operator=last", "tail=UP", "distribution=Normal"),
            "clients;" + String.join(";", "format=%d", "operator=last", "tail=UP", "distribution=Normal")
    };

    public Switch(String ss) {
        super("Switch", ss, Instant.now(), declaredMagnitudes, new double[4]);
    }

    public Switch(String ss, String sensor) {
        super("Switch", ss+"?sensor="+ sensor, Instant.now(), declaredMagnitudes, new double[4]);
    }

    public Switch(String ss, String sensor, Instant ts) {
        super("Switch", ss+"?sensor="+ sensor, ts, declaredMagnitudes, new double[4]);
    }

    /**
     * Copies source, time, descriptors and values from the given event unchanged, so the accessors
     * below assume it has at least four values.
     */
    public Switch(MeasurementEvent event) {
        super("Switch", event.ss(), event.ts(), event.magnitudes(), event.values());
    }

    public Switch(Message message) {
        super("Switch", message.get("ss").asString(), message.get("ts").asInstant(),
                message.get("magnitudes").as(String[].class), Arrays.stream(message.get("values").as(String[].class)).mapToDouble(Double::parseDouble).toArray()
        );
    }

    public double dataReceived() {
        return this.values[0];
    }

    public double dataSent() {
        return this.values[1];
    }

    public double usagePorts() {
        return this.values[2];
    }

    public double clients() {
        return this.values[3];
    }

    /**
     * Returns this after writing slot 0, so dataReceived(120).dataSent(80) fills both traffic
     * slots.
     */
    public Switch dataReceived(double value) {
        this.values[0] = value;
        return this;
    }

    public Switch dataSent(double value) {
        this.values[1] = value;
        return this;
    }

    public Switch usagePorts(double value) {
        this.values[2] = value;
        return this;
    }

    public Switch clients(double value) {
        this.values[3] = value;
        return this;
    }

    @Override
    public MessageEvent toMessageEvent() {
        Message message = new Message(this.getClass().getSimpleName());
        message.set("ts", this.ts);
        message.set("ss", this.source);
        // Each descriptor is appended separately, and then each value in the same order, keeping
        // descriptor i paired with value i.
        Arrays.stream(this.magnitudes).forEach(m -> message.append("magnitudes", m.toString()));
        Arrays.stream(this.values).forEach(m -> message.append("values", m));
        return new MessageEvent(message);
    }

}
