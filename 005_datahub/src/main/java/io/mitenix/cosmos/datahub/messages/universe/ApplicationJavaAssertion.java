/*
 * Extends the application assertion with Java-specific fields held in the same message. String
 * fields read as null when missing and are removed when set to null. The port and memory numbers
 * are read straight through asInteger, and their setters pass on whatever value they get. The
 * classpath, inputArguments and jvmParameter getters each return a fresh list that forwards
 * additions and removals to its own message field, as pids does in the parent. Positional inserts
 * on those lists throw UnsupportedOperationException.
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

public class ApplicationJavaAssertion extends ApplicationAssertion implements java.io.Serializable {

	public ApplicationJavaAssertion(String ss, String id) {
		this(new MessageEvent(ApplicationJavaAssertion.class.getSimpleName(), ss).toMessage(), id);
	}

	public ApplicationJavaAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	public ApplicationJavaAssertion(Message message) {
		this(message, message.get("id").asString());
	}

	private ApplicationJavaAssertion(Message message, String id) {
		// The id is written here. The ApplicationAssertion(Message) constructor then reads it back
		// and writes it again, so the stored value is unchanged.
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	@Override
	public String id() {
		return message.get("id").asString();
	}

	@Override
    public ApplicationJavaAssertion ts(Instant ts) {
        super.ts(ts);
        return this;
    }

	@Override
    public ApplicationJavaAssertion ss(String ss) {
        super.ss(ss);
        return this;
    }

	@Override
    public boolean enabled() {
        // A missing "enabled" field reads as true, the same reading the parent uses.
        return message.get("enabled").asOptional(boolean.class).orElse(true);
    }

	@Override
    public ApplicationJavaAssertion enabled(boolean enabled) {
        this.message.set("enabled", enabled);
        return this;
    }

	public static ApplicationJavaAssertion fromString(String event) {
		// Parses the text with MessageReader and wraps the first message it yields. That message
		// must carry an id, or construction fails.
		return new ApplicationJavaAssertion(new MessageReader(event).next());
	}

	public String groupId() {
        return !message.contains("groupId") ? null : message.get("groupId").asString();
    }
    public String artifactId() {
        return !message.contains("artifactId") ? null : message.get("artifactId").asString();
    }
    public String version() {
        return !message.contains("version") ? null : message.get("version").asString();
    }
    public String classpathPrefix() {
        return !message.contains("classpathPrefix") ? null : message.get("classpathPrefix").asString();
    }
    public String mainArtifact() {
        return !message.contains("mainArtifact") ? null : message.get("mainArtifact").asString();
    }
    public Integer debugPort() {
        // Unlike the string getters, this one has no contains check. What an absent port returns
        // is whatever asInteger gives for a missing field.
        return message.get("debugPort").asInteger();
    }
    public Integer jmxPort() {
        return message.get("jmxPort").asInteger();
    }
    public Integer minMemory() {
        return message.get("minMemory").asInteger();
    }
    public Integer maxMemory() {
        return message.get("maxMemory").asInteger();
    }
    public List<String> classpath() {
        // Built from a copy of the stored array, or empty when the array is null. Edits made
        // through this list are pushed to the "classpath" field. Edits made to that field
        // afterwards are not reflected in the list.
        String [] array = message.get("classpath").as(String[].class);
        return new ArrayList<String>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
            @Override
            public boolean add(String value) {
                // The value is added locally first and then appended to the message, so the order
                // of both stays the same.
                super.add(value);
                message.append("classpath", value);
                return true;
            }

            @Override
            public void add(int index, String element) {
                // Only appending is forwarded to the message, so inserting at a position throws.
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean remove(Object value) {
                // Returns false for non-String arguments without touching the message. Otherwise
                // it returns true, even if the value was absent.
                if (!(value instanceof String)) return false;
                super.remove(value);
                message.remove("classpath", value);
                return true;
            }

            @Override
            public String remove(int index) {
                // Removal is by value. For ["a.jar", "b.jar", "a.jar"], remove(2) takes out the
                // first "a.jar" and leaves ["b.jar", "a.jar"].
                String element = get(index);
                remove(element);
                return element;
            }

            @Override
            public boolean removeIf(Predicate<? super String> filter) {
                // Matches are collected before any removal so that indexes stay valid during the
                // scan. Each match is then removed by value through removeAll.
                return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
            }

            @Override
            public boolean removeAll(Collection<?> c) {
                // Goes through the overridden remove for each element so the message follows.
                // Returns true regardless of the outcome.
                c.forEach(this::remove);
                return true;
            }

            @Override
            public boolean addAll(Collection<? extends String> c) {
                // Each value is appended to the message in the collection's iteration order.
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
                // Drops the whole "classpath" field after clearing the local copy.
                message.remove("classpath");
            }
        };
    }
    public List<String> inputArguments() {
        // Uses the same list pattern as classpath, bound to the "inputArguments" field. Every
        // override here must use that same field name so that changes land where this getter
        // reads.
        String [] array = message.get("inputArguments").as(String[].class);
        return new ArrayList<String>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
            @Override
            public boolean add(String value) {
                super.add(value);
                // The value is added locally first and then appended, so the field keeps the
                // list's order.
                message.append("inputArguments", value);
                return true;
            }

            @Override
            public void add(int index, String element) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean remove(Object value) {
                if (!(value instanceof String)) return false;
                super.remove(value);
                // Returns true for any String, present or not. Only the first equal entry is
                // removed, in both the list and the message.
                message.remove("inputArguments", value);
                return true;
            }

            @Override
            public String remove(int index) {
                // Removal is by value. For ["-v", "x", "-v"], remove(2) drops the "-v" at index 0
                // and leaves ["x", "-v"].
                String element = get(index);
                remove(element);
                return element;
            }

            @Override
            public boolean removeIf(Predicate<? super String> filter) {
                // All indexes from 0 to size() - 1 are scanned before anything is removed. For
                // example, ["-v", "x", "-v"] with a test for "-v" collects both entries and leaves
                // ["x"].
                return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
            }

            @Override
            public boolean removeAll(Collection<?> c) {
                c.forEach(this::remove);
                return true;
            }

            @Override
            public boolean addAll(Collection<? extends String> c) {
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
                // Removes the "inputArguments" field as a whole.
                message.remove("inputArguments");
            }
        };
    }
    public List<String> jvmParameter() {
        // The third instance of the list pattern, bound to the "jvmParameter" field. A list
        // returned here is independent of any list obtained earlier from this getter.
        String [] array = message.get("jvmParameter").as(String[].class);
        return new ArrayList<String>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
            @Override
            public boolean add(String value) {
                super.add(value);
                // The value is added locally first, then appended to "jvmParameter".
                message.append("jvmParameter", value);
                return true;
            }

            @Override
            public void add(int index, String element) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean remove(Object value) {
                if (!(value instanceof String)) return false;
                super.remove(value);
                // Non-String arguments return false. Strings return true after both the local
                // removal and the message removal are attempted.
                message.remove("jvmParameter", value);
                return true;
            }

            @Override
            public String remove(int index) {
                String element = get(index);
                remove(element);
                return element;
            }

            @Override
            public boolean removeIf(Predicate<? super String> filter) {
                // Matches are gathered before removal, then deleted by value through removeAll, so
                // each deletion also reaches the message.
                return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
            }

            @Override
            public boolean removeAll(Collection<?> c) {
                c.forEach(this::remove);
                return true;
            }

            @Override
            public boolean addAll(Collection<? extends String> c) {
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
                // Drops the whole "jvmParameter" field.
                message.remove("jvmParameter");
            }
        };
    }
    public String jvmVersion() {
        return !message.contains("jvmVersion") ? null : message.get("jvmVersion").asString();
    }

    public ApplicationJavaAssertion groupId(String groupId) {
        if(groupId == null)
            message.remove("groupId");
        else
            message.set("groupId", groupId);
        return this;
    }
    public ApplicationJavaAssertion artifactId(String artifactId) {
        if(artifactId == null)
            message.remove("artifactId");
        else
            message.set("artifactId", artifactId);
        return this;
    }
    public ApplicationJavaAssertion version(String version) {
        if(version == null)
            message.remove("version");
        else
            message.set("version", version);
        return this;
    }
    public ApplicationJavaAssertion classpathPrefix(String classpathPrefix) {
        if(classpathPrefix == null)
            message.remove("classpathPrefix");
        else
            message.set("classpathPrefix", classpathPrefix);
        return this;
    }
    public ApplicationJavaAssertion mainArtifact(String mainArtifact) {
        if(mainArtifact == null)
            message.remove("mainArtifact");
        else
            message.set("mainArtifact", mainArtifact);
        return this;
    }
    public ApplicationJavaAssertion debugPort(Integer debugPort) {
        // Unlike the string setters, a null here is passed to set instead of removing the field.
        // The same holds for jmxPort, minMemory and maxMemory.
        message.set("debugPort", debugPort);
        return this;
    }
    public ApplicationJavaAssertion jmxPort(Integer jmxPort) {
        message.set("jmxPort", jmxPort);
        return this;
    }
    public ApplicationJavaAssertion minMemory(Integer minMemory) {
        message.set("minMemory", minMemory);
        return this;
    }
    public ApplicationJavaAssertion maxMemory(Integer maxMemory) {
        message.set("maxMemory", maxMemory);
        return this;
    }
    public ApplicationJavaAssertion classpath(List<String> classpath) {
        // Replaces the field with the given list. Lists already returned by classpath() keep their
        // old contents.
        message.set("classpath", classpath);
        return this;
    }
    public ApplicationJavaAssertion inputArguments(List<String> inputArguments) {
        message.set("inputArguments", inputArguments);
        return this;
    }
    public ApplicationJavaAssertion jvmParameter(List<String> jvmParameter) {
        message.set("jvmParameter", jvmParameter);
        return this;
    }
    public ApplicationJavaAssertion jvmVersion(String jvmVersion) {
        if(jvmVersion == null)
            message.remove("jvmVersion");
        else
            message.set("jvmVersion", jvmVersion);
        return this;
    }

    @Override
	public Message toMessage() {
		return super.toMessage();
	}

}
