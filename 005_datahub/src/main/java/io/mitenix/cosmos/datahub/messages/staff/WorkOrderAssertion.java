/*
 * Wraps a WorkOrderAssertion message recording a Start, Pause, Complete or Cancel action by an
 * employee on an order and an observable, with a localDateTime instant and an optional nested
 * Location component holding latitude and longitude. Scalar setters write the message in place,
 * remove the attribute on null and return this. Getters return null when an attribute or component
 * is missing. The location is read from the first Location component and written by replacing all
 * of them.
 */
package io.mitenix.cosmos.datahub.messages.staff;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

public class WorkOrderAssertion extends MessageEvent implements Serializable  {
    /**
     * Saved by name() and read back with valueOf, so the stored text must equal a constant name
     * exactly, for example Complete.
     */
    public enum Action {
        Start, Pause, Complete, Cancel;
    }

    private List<Location> locationList = null;

    /**
     * Builds a new WorkOrderAssertion event for the given ss and wraps its message.
     */
    public WorkOrderAssertion(String ss) {this(new MessageEvent("WorkOrderAssertion", ss).toMessage());}
    public WorkOrderAssertion(MessageEvent event) { this(event.toMessage()); }
    public WorkOrderAssertion(Message message) { super(message); }
    private WorkOrderAssertion(Message message,String id) {
        // A null id throws NullPointerException before the message is changed.
        super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
    }

    /**
     * Narrows the return type so chained calls keep WorkOrderAssertion methods.
     */
    @Override
    public WorkOrderAssertion ts(Instant ts) {
		super.ts(ts);
		return this;
	}

    @Override
    public WorkOrderAssertion ss(String ss) {
		super.ss(ss);
		return this;
	}

	public static WorkOrderAssertion fromString(String event) {
        return new WorkOrderAssertion(new MessageReader(event).next());
    }

    public Action action() {
        // An unrecognised stored value makes valueOf throw IllegalArgumentException instead of
        // returning null.
        return !message.contains("action") ? null : Action.valueOf(message.get("action").asString());
    }

    public String employee() {
        return !message.contains("employee") ? null : message.get("employee").asString();
    }

    public String orderId() {
        return !message.contains("orderId") ? null : message.get("orderId").asString();
    }

    public String observable() {
        return !message.contains("observable") ? null : message.get("observable").asString();
    }

    public Instant localDateTime() {
        // Read as an Instant, so the value is an absolute point in time with no zone.
        return !message.contains("localDateTime") ? null : message.get("localDateTime").asInstant();
    }

    public Location location() {
        List<Message> components = message.components("Location");
        // Only the first Location component is returned; none gives null.
        return components.isEmpty() ? null : new Location(components.get(0));
    }

	public WorkOrderAssertion action(Action action) {
        if (action == null) message.remove("action");
        else this.message.set("action", action.name());
        return this;
	}

	public WorkOrderAssertion employee(String employee) {
        if (employee == null) message.remove("employee");
        else this.message.set("employee", employee);
        return this;
	}

	public WorkOrderAssertion orderId(String orderId) {
        if (orderId == null) message.remove("orderId");
        else this.message.set("orderId", orderId);
        return this;
	}

	public WorkOrderAssertion observable(String observable) {
        if (observable == null) message.remove("observable");
        else this.message.set("observable", observable);
        return this;
	}

	public WorkOrderAssertion localDateTime(Instant localDateTime) {
        if (localDateTime == null) message.remove("localDateTime");
        else this.message.set("localDateTime", localDateTime);
        return this;
	}

	public WorkOrderAssertion location(Location location) {
        // All existing Location components are removed before the new one is added, so one at most
        // remains; null just clears them.
        message.components("Location").forEach(v -> message.remove(v));
        if ( location != null )
            message.add(location.toMessage());
        return this;
	}

    @Override
	public Message toMessage() {
		return super.toMessage();
	}

    /**
     * Typed view over a Location message; it holds the given Message itself and toMessage returns
     * it, which is what location(Location) adds.
     */
    public static class Location implements Serializable {
        protected Message message;

        public Location() {
            // The type name Location matches the component name the outer getter and setter look
            // up.
            this.message = new Message("Location");
        }
        
        public Location(Message message) {
            this.message = message;
        }

        public Double latitude() {
            return !message.contains("latitude") ? null : message.get("latitude").asDouble();
        }

        public Double longitude() {
            return !message.contains("longitude") ? null : message.get("longitude").asDouble();
        }

        public Location latitude(Double latitude) {
            this.message.set("latitude", latitude);
            return this;
        }

        public Location longitude(Double longitude) {
            this.message.set("longitude", longitude);
            return this;
        }

        public Message toMessage() {
            return message;
        }
    }
}
