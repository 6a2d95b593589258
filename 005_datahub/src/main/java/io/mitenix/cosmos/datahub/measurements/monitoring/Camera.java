/*
 * Carries a single people-count reading as a MeasurementEvent, with one value slot matched to the
 * one descriptor; the setter fills it, and toMessageEvent writes source, time, descriptor and
 * value under the keys the Message constructor reads back.
 */
package io.mitenix.cosmos.datahub.measurements.monitoring;

import io.mitenix.alexandria.event.measurement.MeasurementEvent;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;

import java.io.Serializable;
import java.time.Instant;
import java.util.Arrays;

public class Camera extends MeasurementEvent implements Serializable {

    /**
     * Joins to "people;format=%d;operator=count;tail=UP;distribution=Poisson", the descriptor for
     * values[0].
     */
    private static final String[] declaredMagnitudes = new String[] {
            "people;" + String.join(";", "format=%d", "operator=count", "tail=UP", "distribution=Poisson")
    };

    public Camera(String ss) {
        super("Camera", ss, Instant.now(), declaredMagnitudes, new double[1]);
    }

    public Camera(String ss, String sensor) {
        super("Camera", ss+"?sensor="+ sensor, Instant.now(), declaredMagnitudes, new double[1]);
    }

    public Camera(String ss, String sensor, Instant ts) {
        super("Camera", ss+"?sensor="+ sensor, ts, declaredMagnitudes, new double[1]);
    }

    /**
     * Copies the other event's source, time, descriptors and values, so the result may carry more
     * or fewer than one slot; people() needs at least one value.
     */
    public Camera(MeasurementEvent event) {
        super("Camera", event.ss(), event.ts(), event.magnitudes(), event.values());
    }

    public Camera(Message message) {
        super("Camera", message.get("ss").asString(), message.get("ts").asInstant(),
                message.get("magnitudes").as(String[].class), Arrays.stream(message.get("values").as(String[].class)).mapToDouble(Double::parseDouble).toArray()
        );
    }

    public double people() {
        return this.values[0];
    }

    public Camera people(double value) {
        this.values[0] = value;
        return this;
    }

    @Override
    public MessageEvent toMessageEvent() {
        // The message name is the runtime simple class name, so a subclass would be sent under its
        // own name.
        Message message = new Message(this.getClass().getSimpleName());
        message.set("ts", this.ts);
        message.set("ss", this.source);
        Arrays.stream(this.magnitudes).forEach(m -> message.append("magnitudes", m.toString()));
        Arrays.stream(this.values).forEach(m -> message.append("values", m));
        return new MessageEvent(message);
    }

}
