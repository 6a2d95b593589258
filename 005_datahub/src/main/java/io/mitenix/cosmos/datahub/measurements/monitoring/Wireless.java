/*
 * Counts wireless connection outcomes as five values: failures at association, authentication,
 * DHCP and DNS, then successes, stored at indexes 0 to 4 in the order of declaredMagnitudes. The
 * short accessor names assoc, auth, dhcp, dns and success each read or write one of those indexes.
 * Instances start zeroed or are copied from another event or a Message, and toMessageEvent writes
 * them back under the keys that constructor reads.
 */
package io.mitenix.cosmos.datahub.measurements.monitoring;

import io.mitenix.alexandria.event.measurement.MeasurementEvent;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;

import java.io.Serializable;
import java.time.Instant;
import java.util.Arrays;

public class Wireless extends MeasurementEvent implements Serializable {

    /**
     * The four failure entries use tail=UP with a Poisson distribution, while the success entry
     * uses tail=DOWN with Normal; all five use operator=sum.
     */
    private static final String[] declaredMagnitudes = new String[] {
            "connection.failed.association;" + String.join(";", "format=%d", "operator=sum", "tail=UP", "distribution=Poisson"),
            "connection.failed.authentication;" + String.join(";", "format=%d", "operator=sum", "tail=UP", "distribution=Poisson"),
            "connection.failed.dhcp;" + String.join(";", "format=%d", "operator=sum", "tail=UP", "distribution=Poisson"),
            "connection.failed.dns;" + String.join(";", "format=%d", "operator=sum", "tail=UP", "distribution=Poisson"),
            "connection.sucess;" + String.join(";", "format=%d", "operator=sum", "tail=DOWN", "distribution=Normal")
    };

    public Wireless(String ss) {
        super("Wireless", ss, Instant.now(), declaredMagnitudes, new double[5]);
    }

    public Wireless(String ss, String sensor) {
        super("Wireless", ss+"?sensor="+ sensor, Instant.now(), declaredMagnitudes, new double[5]);
    }

    public Wireless(String ss, String sensor, Instant ts) {
        super("Wireless", ss+"?sensor="+ sensor, ts, declaredMagnitudes, new double[5]);
    }

    public Wireless(MeasurementEvent event) {
        super("Wireless", event.ss(), event.ts(), event.magnitudes(), event.values());
    }

    /**
     * Values are parsed from strings with Double.parseDouble, so "3" becomes 3.0 and a non-numeric
     * entry throws NumberFormatException.
     */
    public Wireless(Message message) {
        super("Wireless", message.get("ss").asString(), message.get("ts").asInstant(),
                message.get("magnitudes").as(String[].class), Arrays.stream(message.get("values").as(String[].class)).mapToDouble(Double::parseDouble).toArray()
        );
    }

    public double assoc() {
        return this.values[0];
    }

    public double auth() {
        return this.values[1];
    }

    public double dhcp() {
        return this.values[2];
    }

    public double dns() {
        return this.values[3];
    }

    public double success() {
        return this.values[4];
    }

    /**
     * Writes index 0 and returns this, so assoc(2).auth(1).success(40) records a whole sample in
     * one chain.
     */
    public Wireless assoc(double value) {
        this.values[0] = value;
        return this;
    }

    public Wireless auth(double value) {
        this.values[1] = value;
        return this;
    }

    public Wireless dhcp(double value) {
        this.values[2] = value;
        return this;
    }

    public Wireless dns(double value) {
        this.values[3] = value;
        return this;
    }

    public Wireless success(double value) {
        this.values[4] = value;
        return this;
    }

    @Override
    public MessageEvent toMessageEvent() {
        // The message name comes from the runtime class, giving "Wireless" here.
        Message message = new Message(this.getClass().getSimpleName());
        message.set("ts", this.ts);
        message.set("ss", this.source);
        Arrays.stream(this.magnitudes).forEach(m -> message.append("magnitudes", m.toString()));
        Arrays.stream(this.values).forEach(m -> message.append("values", m));
        return new MessageEvent(message);
    }

}
