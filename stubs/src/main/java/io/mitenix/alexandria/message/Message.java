// Stand-in for the alexandria framework's Message: a typed record of attributes (text or lists of text) and nested components, with a text form read back by MessageReader.
package io.mitenix.alexandria.message;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Text form (one message, components follow their parent's attributes):
 * <pre>
 * [Type]
 * key: single-line text
 * key:|            (multi-line text, one tab-indented line per text line)
 * 	line one
 * 	line two
 * key:[]           (list, one tab-indented item per line; \ and line breaks escaped as \\ and \n)
 * 	item
 * key:~            (null)
 * [Type.Component]
 * ...
 * </pre>
 */
public class Message {
	private final String type;
	private final Map<String, Object> attributes = new LinkedHashMap<>();
	private final List<Message> components = new ArrayList<>();

	public Message(String type) {
		this.type = type;
	}

	public String type() {
		return type;
	}

	public List<String> attributes() {
		return new ArrayList<>(attributes.keySet());
	}

	public boolean contains(String attribute) {
		return attributes.containsKey(attribute);
	}

	public Value get(String attribute) {
		return new Value(attributes.get(attribute));
	}

	public Message set(String attribute, String value) {
		attributes.put(attribute, value);
		return this;
	}

	public Message set(String attribute, Object value) {
		if (value instanceof Iterable<?> iterable) {
			List<String> list = new ArrayList<>();
			iterable.forEach(v -> list.add(String.valueOf(v)));
			attributes.put(attribute, list);
		} else attributes.put(attribute, value == null ? null : String.valueOf(value));
		return this;
	}

	@SuppressWarnings("unchecked")
	public Message append(String attribute, Object value) {
		Object current = attributes.get(attribute);
		List<String> list;
		if (current instanceof List) list = (List<String>) current;
		else {
			list = new ArrayList<>();
			if (current != null) list.add((String) current);
			attributes.put(attribute, list);
		}
		list.add(String.valueOf(value));
		return this;
	}

	public Message remove(String attribute) {
		attributes.remove(attribute);
		return this;
	}

	public Message remove(String attribute, Object value) {
		Object current = attributes.get(attribute);
		if (current instanceof List<?> list) list.remove(String.valueOf(value));
		return this;
	}

	public void add(Message component) {
		components.add(component);
	}

	public void remove(Message component) {
		for (int i = 0; i < components.size(); i++)
			if (components.get(i) == component) {
				components.remove(i);
				return;
			}
	}

	public List<Message> components() {
		return new ArrayList<>(components);
	}

	public List<Message> components(String type) {
		return components.stream().filter(c -> c.type.equals(type)).collect(Collectors.toList());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, type);
		return sb.toString();
	}

	private void write(StringBuilder sb, String path) {
		sb.append('[').append(path).append("]\n");
		attributes.forEach((k, v) -> {
			sb.append(k);
			if (v == null) sb.append(":~\n");
			else if (v instanceof List<?> list) {
				sb.append(":[]\n");
				list.forEach(i -> sb.append('\t').append(((String) i).replace("\\", "\\\\").replace("\n", "\\n")).append('\n'));
			} else if (((String) v).contains("\n")) {
				sb.append(":|\n");
				for (String line : ((String) v).split("\n", -1)) sb.append('\t').append(line).append('\n');
			} else sb.append(": ").append(v).append('\n');
		});
		components.forEach(c -> c.write(sb, path + "." + c.type));
	}

	Map<String, Object> attributeMap() {
		return attributes;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Message m)) return false;
		return type.equals(m.type) && attributes.equals(m.attributes) && components.equals(m.components);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, attributes, components);
	}

	public static class Value {
		private final Object value;

		Value(Object value) {
			this.value = value;
		}

		public boolean isNull() {
			return value == null;
		}

		public String data() {
			if (value == null) return "";
			if (value instanceof List<?> list) return list.stream().map(String::valueOf).collect(Collectors.joining("\n"));
			return (String) value;
		}

		public String asString() {
			return value == null ? null : data();
		}

		public Boolean asBoolean() {
			return value != null && Boolean.parseBoolean(asString().trim());
		}

		public Integer asInteger() {
			return value == null ? null : Integer.valueOf(asString().trim());
		}

		public Long asLong() {
			return value == null ? null : Long.valueOf(asString().trim());
		}

		public Double asDouble() {
			return value == null ? null : Double.valueOf(asString().trim());
		}

		public Instant asInstant() {
			return value == null ? null : Instant.parse(asString().trim());
		}

		@SuppressWarnings("unchecked")
		public <T> T as(Class<T> type) {
			if (value == null) return null;
			if (type.isArray()) {
				List<?> list = asList(type.getComponentType());
				return (T) list.toArray((Object[]) java.lang.reflect.Array.newInstance(type.getComponentType(), list.size()));
			}
			return (T) convert(asString(), type);
		}

		public <T> Optional<T> asOptional(Class<T> type) {
			return Optional.ofNullable(as(type));
		}

		@SuppressWarnings("unchecked")
		public <T> List<T> asList(Class<T> type) {
			if (value == null) return null;
			List<String> items = value instanceof List ? (List<String>) value : Collections.singletonList((String) value);
			return items.stream().map(i -> (T) convert(i, type)).collect(Collectors.toList());
		}

		private static Object convert(String text, Class<?> type) {
			if (text == null || type == String.class || type == Object.class) return text;
			if (type == Integer.class || type == int.class) return Integer.valueOf(text.trim());
			if (type == Long.class || type == long.class) return Long.valueOf(text.trim());
			if (type == Double.class || type == double.class) return Double.valueOf(text.trim());
			if (type == Boolean.class || type == boolean.class) return Boolean.parseBoolean(text.trim());
			if (type == Instant.class) return Instant.parse(text.trim());
			if (type.isEnum()) return Arrays.stream(type.getEnumConstants()).filter(e -> ((Enum<?>) e).name().equals(text)).findFirst().orElse(null);
			throw new IllegalArgumentException("Unsupported value type " + type.getName());
		}

		@Override
		public String toString() {
			return asString();
		}
	}
}
