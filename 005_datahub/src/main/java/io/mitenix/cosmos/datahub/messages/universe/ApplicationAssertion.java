/*
 * Describes an application as fields of one message, which is the object's only state. Each getter
 * reads a named field and each setter writes it back. Text fields, the start time and the state
 * read as null when absent, and their setters remove the field when given null. The pids getter
 * returns a fresh list whose adds and removes are forwarded to the "pids" field, so changes made
 * through it persist. The State enum is stored by its constant name.
 */
package io.mitenix.cosmos.datahub.messages.universe;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ApplicationAssertion extends SoftwareAssertion implements java.io.Serializable {
	/**
	 * States are written as their constant name and read back through valueOf. For example,
	 * RUNNING is stored as "RUNNING".
	 */
	public enum State {
		NEW, RUNNING, SLEEPING, WAITING, ZOMBIE, STOPPED, OTHER, INVALID, SUSPENDED
	}

	public ApplicationAssertion(String ss, String id) {
		this(new MessageEvent(ApplicationAssertion.class.getSimpleName(), ss).toMessage(), id);
	}

	public ApplicationAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	public ApplicationAssertion(Message message) {
		// The id is read from the incoming message and passed on. If it resolves to null, the
		// private constructor's null check throws.
		this(message, message.get("id").asString());
	}

	private ApplicationAssertion(Message message, String id) {
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	@Override
	public String id() {
		return message.get("id").asString();
	}

	@Override
    public ApplicationAssertion ts(Instant ts) {
        super.ts(ts);
        return this;
    }

	@Override
    public ApplicationAssertion ss(String ss) {
        super.ss(ss);
        return this;
    }

	@Override
    public boolean enabled() {
        return message.get("enabled").asOptional(boolean.class).orElse(true);
    }

	@Override
    public ApplicationAssertion enabled(boolean enabled) {
        this.message.set("enabled", enabled);
        return this;
    }

	public static ApplicationAssertion fromString(String event) {
		return new ApplicationAssertion(new MessageReader(event).next());
	}

	public String name() {
        return !message.contains("name") ? null : message.get("name").asString();
    }
    public String systemService() {
        return !message.contains("systemService") ? null : message.get("systemService").asString();
    }
    public String user() {
        return !message.contains("user") ? null : message.get("user").asString();
    }
    public Instant startingTime() {
        return !message.contains("startingTime") ? null : message.get("startingTime").asInstant();
    }
    /**
     * The list starts as a copy of the stored array, or empty when the array comes back null.
     * Edits reach the message only through the overrides below. Later changes made to the message
     * by other calls are not seen by this list.
     */
    public List<Integer> pids() {
        Integer [] array = message.get("pids").as(Integer[].class);
        return new ArrayList<Integer>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
            @Override
            public boolean add(Integer value) {
                // The value is added locally first and then appended to the message, so both keep
                // the same order.
                super.add(value);
                message.append("pids", value);
                return true;
            }

            @Override
            public void add(int index, Integer element) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean remove(Object value) {
                // A non-Integer argument returns false and touches neither the list nor the
                // message. Any Integer returns true, whether or not it was present.
                if (!(value instanceof Integer)) return false;
                super.remove(value);
                message.remove("pids", value);
                return true;
            }

            @Override
            public Integer remove(int index) {
                // element is an Integer, so remove(element) resolves to remove(Object) and removes
                // by value rather than calling back into remove(int). With duplicates, the first
                // equal entry goes: remove(2) on [5, 7, 5] leaves [7, 5].
                Integer element = get(index);
                remove(element);
                return element;
            }

            @Override
            public boolean removeIf(Predicate<? super Integer> filter) {
                // Matching values are gathered by index before anything is removed. removeAll then
                // deletes each one by value, which also reaches the message. For example, [5, 7,
                // 5] with x == 5 gathers [5, 5] and leaves [7].
                return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
            }

            @Override
            public boolean removeAll(Collection<?> c) {
                // Each element goes through the overridden remove so the message follows. The
                // result is true no matter what was removed.
                c.forEach(this::remove);
                return true;
            }

            @Override
            public boolean addAll(Collection<? extends Integer> c) {
                // Each element passes through the overridden add, so it is appended to the message
                // in iteration order.
                c.forEach(this::add);
                return true;
            }

            @Override
            public boolean addAll(int index, Collection<? extends Integer> c) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void clear() {
                super.clear();
                // The whole field is dropped from the message in one call instead of value by
                // value.
                message.remove("pids");
            }
        };
    }
    public String commandLine() {
        return !message.contains("commandLine") ? null : message.get("commandLine").asString();
    }
    public State state() {
        // A stored name that is not a State constant makes valueOf throw IllegalArgumentException.
        return !message.contains("state") ? null : State.valueOf(message.get("state").asString());
    }

    public ApplicationAssertion name(String name) {
        if(name == null)
            message.remove("name");
        else
            message.set("name", name);
        return this;
    }
    public ApplicationAssertion systemService(String systemService) {
        if(systemService == null)
            message.remove("systemService");
        else
            message.set("systemService", systemService);
        return this;
    }
    public ApplicationAssertion user(String user) {
        if(user == null)
            message.remove("user");
        else
            message.set("user", user);
        return this;
    }
    public ApplicationAssertion startingTime(Instant startingTime) {
        if(startingTime == null)
            message.remove("startingTime");
        else
            message.set("startingTime", startingTime);
        return this;
    }
    public ApplicationAssertion pids(List<Integer> pids) {
        // Unlike the other setters, this one has no null branch; the given list is passed to set
        // as it is.
        message.set("pids", pids);
        return this;
    }
    public ApplicationAssertion commandLine(String commandLine) {
        if(commandLine == null)
            message.remove("commandLine");
        else
            message.set("commandLine", commandLine);
        return this;
    }
    public ApplicationAssertion state(State state) {
        if(state == null)
            message.remove("state");
        else
            message.set("state", state.name());
        return this;
    }

    @Override
	public Message toMessage() {
		return super.toMessage();
	}

}
