/*
 * Wraps an ObservableVisit message recording an employee, an observable, a timetag string and an
 * Enter or Exit action. Getters return null for absent attributes, and setters given null remove
 * them. All setters write into the wrapped message and return this for chaining.
 */
package io.mitenix.cosmos.datahub.messages.staff;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

public class ObservableVisit extends MessageEvent implements Serializable  {
    /**
     * Stored in the message by constant name, so only the exact texts Enter and Exit read back.
     */
    public enum Action {
        Enter, Exit;
    }

    /**
     * Builds a new ObservableVisit event for the given ss and wraps its message.
     */
    public ObservableVisit(String ss) {this(new MessageEvent("ObservableVisit", ss).toMessage());}
    public ObservableVisit(MessageEvent event) { this(event.toMessage()); }
    public ObservableVisit(Message message) { super(message); }
    private ObservableVisit(Message message,String id) {
        // Throws NullPointerException for a null id before writing it into the message.
        super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
    }

    /**
     * Keeps the ObservableVisit return type for chaining.
     */
    @Override
    public ObservableVisit ts(Instant ts) {
		super.ts(ts);
		return this;
	}

    @Override
    public ObservableVisit ss(String ss) {
		super.ss(ss);
		return this;
	}

	public static ObservableVisit fromString(String event) {
        return new ObservableVisit(new MessageReader(event).next());
    }

    public String employee() {
        return !message.contains("employee") ? null : message.get("employee").asString();
    }

    public String observable() {
        return !message.contains("observable") ? null : message.get("observable").asString();
    }

    public String timetag() {
        // The timetag is kept and returned as text, not parsed as a time.
        return !message.contains("timetag") ? null : message.get("timetag").asString();
    }

    public Action action() {
        // A stored value that differs only in case, such as enter, makes valueOf throw
        // IllegalArgumentException.
        return !message.contains("action") ? null : Action.valueOf(message.get("action").asString());
    }

	public ObservableVisit employee(String employee) {
        if (employee == null) message.remove("employee");
        else this.message.set("employee", employee);
        return this;
	}

	public ObservableVisit observable(String observable) {
        if (observable == null) message.remove("observable");
        else this.message.set("observable", observable);
        return this;
	}

	public ObservableVisit timetag(String timetag) {
        if (timetag == null) message.remove("timetag");
        else this.message.set("timetag", timetag);
        return this;
	}

	public ObservableVisit action(Action action) {
        if (action == null) message.remove("action");
        else this.message.set("action", action.name());
        return this;
	}

    @Override
	public Message toMessage() {
		return super.toMessage();
	}
}
