/*
 * Represents a business unit as a MessageEvent whose id, enabled flag, optional label and list of
 * domains are all fields of one message. The domains getter returns a copy that writes each add
 * and remove back to the "domains" field. domains(List) replaces that field wholesale. Setters
 * return this, so calls chain.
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

public class BusinessUnitAssertion extends MessageEvent implements java.io.Serializable {

	public BusinessUnitAssertion(String ss, String id) {
		// The new event is built from this class's simple name and the given ss. The private
		// constructor then adds the id.
		this(new MessageEvent(BusinessUnitAssertion.class.getSimpleName(), ss).toMessage(), id);
	}

	public BusinessUnitAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	public BusinessUnitAssertion(Message message) {
		this(message, message.get("id").asString());
	}

	private BusinessUnitAssertion(Message message, String id) {
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	public String id() {
		return message.get("id").asString();
	}

	@Override
    public BusinessUnitAssertion ts(Instant ts) {
        super.ts(ts);
        return this;
    }

	@Override
    public BusinessUnitAssertion ss(String ss) {
        super.ss(ss);
        return this;
    }

	public boolean enabled() {
        // Defaults to enabled when the field is missing.
        return message.get("enabled").asOptional(boolean.class).orElse(true);
    }

	public BusinessUnitAssertion enabled(boolean enabled) {
        this.message.set("enabled", enabled);
        return this;
    }

	public static BusinessUnitAssertion fromString(String event) {
		return new BusinessUnitAssertion(new MessageReader(event).next());
	}

	public String label() {
        return !message.contains("label") ? null : message.get("label").asString();
    }
    public List<String> domains() {
        // Copies the stored array, or starts empty when the array is null. The list does not track
        // later changes made to the message by other calls.
        String [] array = message.get("domains").as(String[].class);
        return new ArrayList<String>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
            @Override
            public boolean add(String value) {
                super.add(value);
                // The value is appended to the message after the local add, so the field keeps the
                // same order as the list.
                message.append("domains", value);
                return true;
            }

            @Override
            public void add(int index, String element) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean remove(Object value) {
                // A non-String argument returns false. Any String returns true, whether or not it
                // was present.
                if (!(value instanceof String)) return false;
                super.remove(value);
                message.remove("domains", value);
                return true;
            }

            @Override
            public String remove(int index) {
                // The value is looked up by index and then removed by value. For ["sales", "ops",
                // "sales"], remove(2) drops the first "sales" and leaves ["ops", "sales"].
                String element = get(index);
                remove(element);
                return element;
            }

            @Override
            public boolean removeIf(Predicate<? super String> filter) {
                // Indexes are scanned before anything is removed. removeAll then deletes the
                // matches by value, which also removes them from the message.
                return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
            }

            @Override
            public boolean removeAll(Collection<?> c) {
                // Each element passes through the overridden remove, and the result is true
                // regardless.
                c.forEach(this::remove);
                return true;
            }

            @Override
            public boolean addAll(Collection<? extends String> c) {
                // Each value is appended to the message in iteration order through the overridden
                // add.
                c.forEach(this::add);
                return true;
            }

            @Override
            public boolean addAll(int index, Collection<? extends String> c) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void clear() {
                super.clear();
                // Drops the field from the message in one call instead of removing values one by
                // one.
                message.remove("domains");
            }
        };
    }

    public BusinessUnitAssertion label(String label) {
        if(label == null)
            message.remove("label");
        else
            message.set("label", label);
        return this;
    }
    public BusinessUnitAssertion domains(List<String> domains) {
        // Overwrites the field with the given list. Lists previously returned by domains() keep
        // their old contents.
        message.set("domains", domains);
        return this;
    }

    @Override
	public Message toMessage() {
		return super.toMessage();
	}

}
