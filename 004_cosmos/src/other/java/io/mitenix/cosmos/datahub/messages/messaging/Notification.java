/*
 * Typed wrapper over an event Message that describes a notification. The scalar fields id, type,
 * channel and language are attributes of the wrapped message, while Property, Recipient and
 * Attachment are child components, each nested class wrapping its own Message. Setters given null
 * remove the attribute, and getters return null when it is absent. propertyList() and
 * attachmentList() return cached ArrayList subclasses whose add and remove also edit the wrapped
 * message, so edits made through them show up in toMessage(). Recipient's cc and bcc lists work
 * the same way over multi-valued attributes but are rebuilt on every call.
 */
package io.mitenix.cosmos.datahub.messages.messaging;

import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;

import java.io.Serializable;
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

public class Notification extends MessageEvent implements Serializable {

	/**
	 * Stored with name() and read back with valueOf, so the stored text must match a constant
	 * exactly.
	 */
	public enum Channel {
		Email,
		Push
	}

	public enum Language {
		en,
		es,
		pt,
	}





	/**
	 * Lazily built list views, null until first requested. A cache holds the components present at
	 * that first call, so components added to the message directly afterwards do not appear in it.
	 */
	private List<Property> propertyList = null;
	private List<Recipient> recipientList = null;
	private List<Attachment> attachmentList = null;

	/**
	 * Creates an event message of type Notification carrying the given ss, then wraps it.
	 */
	public Notification(String ss) {
		this(new MessageEvent("Notification", ss).toMessage());
	}

	public Notification(MessageEvent event) {
		this(event.toMessage());
	}

	public Notification(Message message) {
		super(message);
	}

	/**
	 * Sets id on the given message before wrapping it; a null id fails with NullPointerException
	 * carrying the given text.
	 */
	private Notification(Message message, String id) {
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	/**
	 * ts and ss are overridden only to narrow the return type, so chained calls keep returning a
	 * Notification.
	 */
	@Override
	public Notification ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override
	public Notification ss(String ss) {
		super.ss(ss);
		return this;
	}

	/**
	 * Wraps only the first message the reader yields; any further messages in the text are not
	 * read.
	 */
	public static Notification fromString(String event) {
		return new Notification(new MessageReader(event).next());
	}


	public String id() {
		return !message.contains("id") ? null : message.get("id").asString();
	}

	@Override
	public String type() {
		return !message.contains("type") ? null : message.get("type").asString();
	}

	public Channel channel() {
		// valueOf throws IllegalArgumentException when the stored text names no Channel constant.
		return !message.contains("channel") ? null : Channel.valueOf(message.get("channel").asString());
	}

	public Language language() {
		return !message.contains("language") ? null : Language.valueOf(message.get("language").asString());
	}

	public List<Property> propertyList() {
		if (propertyList != null) return propertyList;
		// The list starts as a copy of the current Property components. The overridden mutators
		// forward each change to the message so the two stay aligned.
		return propertyList = new ArrayList<Property>(message.components("Property").stream().map(c -> new Property(c)).collect(Collectors.toList())) {
			@Override
			public boolean add(Property element) {
				super.add(element);
				Notification.this.message.add(element.toMessage());
				return true;
			}

			@Override
			public void add(int index, Property element) {
				// Only appends at the end are mirrored into the message, so positional insertion
				// is refused.
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean remove(Object o) {
				// Non-Property arguments return false. Any Property returns true, even if it was
				// not in the list; the list and the message each drop their matching entry.
				if (!(o instanceof Property)) return false;
				super.remove(o);
				Notification.this.message.remove(((Property) o).toMessage());
				return true;
			}

			@Override
			public Property remove(int index) {
				// Looks up by index and then removes by value, so the first equal element goes.
				// For example, with [a, b, a], remove(2) drops the a at index 0.
				Property type = get(index);
				remove(type);
				return type;
			}

			@Override
			public boolean removeIf(Predicate<? super Property> filter) {
				// Matches are collected into a separate list first, so removal does not disturb
				// the index range being scanned. Each match then passes through remove(Object),
				// keeping the message in step.
				return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
			}

			@Override
			public boolean removeAll(Collection<?> c) {
				// Reports true even when nothing changed.
				c.forEach(this::remove);
				return true;
			}

			@Override
			public boolean addAll(Collection<? extends Property> c) {
				// Each element goes through add, so the message gains one component per element.
				c.forEach(this::add);
				return true;
			}

			@Override
			public boolean addAll(int index, Collection<? extends Property> c) {
				throw new UnsupportedOperationException();
			}
		};
	}

	public Recipient recipient() {
	final List<Message> components = message.components("Recipient");
		// Only the first Recipient component is returned, or null when there is none.
		return components.isEmpty() ? null : new Recipient(components.get(0));
	}

	public List<Attachment> attachmentList() {
		if (attachmentList != null) return attachmentList;
		// Same synchronised view as propertyList, built over the Attachment components.
		return attachmentList = new ArrayList<Attachment>(message.components("Attachment").stream().map(c -> new Attachment(c)).collect(Collectors.toList())) {
			@Override
			public boolean add(Attachment element) {
				super.add(element);
				Notification.this.message.add(element.toMessage());
				return true;
			}

			@Override
			public void add(int index, Attachment element) {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean remove(Object o) {
				if (!(o instanceof Attachment)) return false;
				super.remove(o);
				Notification.this.message.remove(((Attachment) o).toMessage());
				return true;
			}

			@Override
			public Attachment remove(int index) {
				Attachment type = get(index);
				remove(type);
				return type;
			}

			@Override
			public boolean removeIf(Predicate<? super Attachment> filter) {
				// Collects the matches before removing, as in the property list; the result is
				// true even when nothing matched.
				return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
			}

			@Override
			public boolean removeAll(Collection<?> c) {
				c.forEach(this::remove);
				return true;
			}

			@Override
			public boolean addAll(Collection<? extends Attachment> c) {
				c.forEach(this::add);
				return true;
			}

			@Override
			public boolean addAll(int index, Collection<? extends Attachment> c) {
				throw new UnsupportedOperationException();
			}
		};
	}


	public Notification id(String id) {
		if (id == null) this.message.remove("id");
		else this.message.set("id", id);
		return this;
	}

	public Notification type(String type) {
		if (type == null) this.message.remove("type");
		else this.message.set("type", type);
		return this;
	}

	public Notification channel(Channel channel) {
		if (channel == null) this.message.remove("channel");
		else this.message.set("channel", channel.name());
		return this;
	}

	public Notification language(Language language) {
		if (language == null) this.message.remove("language");
		else this.message.set("language", language.name());
		return this;
	}

	public Notification propertyList(List<Property> property) {
		// Calling propertyList() first sets the cached field that the next line uses directly.
		// Iterating over a copy avoids ConcurrentModificationException while removing from the
		// live view. Each new element is then added through the view, so the message gets matching
		// components.
		new ArrayList<>(propertyList()).forEach(v -> propertyList.remove(v));
		propertyList.addAll(property);
		return this;
	}

	public Notification recipient(Recipient recipient) {
		// Removes every Recipient component before adding, so the message holds at most one
		// recipient afterwards; null just clears it.
		message.components("Recipient").forEach(v -> message.remove(v));
		if (recipient != null) message.add(recipient.toMessage());
		return this;
	}

	public Notification attachmentList(List<Attachment> attachment) {
		// Same clear-then-add sequence as propertyList(List), applied to Attachment components.
		new ArrayList<>(attachmentList()).forEach(v -> attachmentList.remove(v));
		attachmentList.addAll(attachment);
		return this;
	}

	public static class Property implements Serializable {
		/**
		 * Reads and writes go to its own Message. toMessage hands that object to the parent's list
		 * views for adding and removing.
		 */
		protected Message message;

		public Property() {
			message = new Message("Property");
		}

		public Property(Message message) {
			this.message = message;
		}


		public String name() {
			return !message.contains("name") ? null : message.get("name").asString();
		}
		public String value() {
			return !message.contains("value") ? null : message.get("value").asString();
		}


		public Property name(String name) {
			if (name == null) this.message.remove("name");
			else this.message.set("name", name);
			return this;
		}
		public Property value(String value) {
			if (value == null) this.message.remove("value");
			else this.message.set("value", value);
			return this;
		}
		public Message toMessage() { return message;
		}

	}
	public static class Recipient implements Serializable {
		protected Message message;

		public Recipient() {
			message = new Message("Recipient");
		}

		public Recipient(Message message) {
			this.message = message;
		}


		public String email() {
			return !message.contains("email") ? null : message.get("email").asString();
		}
		public String deviceToken() {
			return !message.contains("deviceToken") ? null : message.get("deviceToken").asString();
		}
		public List<String> cc() {
			// Reads cc as a String array; when the array is null the list starts empty. A new view
			// is built on each call, so two calls give separate lists over the same attribute.
			String[] array = message.get("cc").as(String[].class);
			return new ArrayList<String>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
				@Override
				public boolean add(String value) {
					super.add(value);
					// append adds one more value to the multi-valued cc attribute instead of
					// replacing it.
					Recipient.this.message.append("cc", value);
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
					// Removes only this value from the cc attribute; clear below drops the whole
					// attribute.
					Recipient.this.message.remove("cc", value);
					return true;
				}

				@Override
				public String remove(int index) {
					String type = get(index);
					remove(type);
					return type;
				}

				@Override
				public boolean removeIf(Predicate<? super String> filter) {
					// Matches are gathered first and then removed one by one through
					// remove(Object), so each removal also reaches the message.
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
					// Removes the entire cc attribute, not each value in turn.
					Recipient.this.message.remove("cc");
				}
			};
		}
		public List<String> bcc() {
			// Mirrors cc() over the bcc attribute, with the same append, value-removal and clear
			// behaviour.
			String[] array = message.get("bcc").as(String[].class);
			return new ArrayList<String>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
				@Override
				public boolean add(String value) {
					super.add(value);
					Recipient.this.message.append("bcc", value);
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
					Recipient.this.message.remove("bcc", value);
					return true;
				}

				@Override
				public String remove(int index) {
					String type = get(index);
					remove(type);
					return type;
				}

				@Override
				public boolean removeIf(Predicate<? super String> filter) {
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
					Recipient.this.message.remove("bcc");
				}
			};
		}


		public Recipient email(String email) {
			if (email == null) this.message.remove("email");
			else this.message.set("email", email);
			return this;
		}
		public Recipient deviceToken(String deviceToken) {
			if (deviceToken == null) this.message.remove("deviceToken");
			else this.message.set("deviceToken", deviceToken);
			return this;
		}
		public Recipient cc(List<String> cc) {
			// Replaces the whole cc attribute with the given list, while the view from cc() edits
			// it one value at a time.
			this.message.set("cc", cc);
			return this;
		}
		public Recipient bcc(List<String> bcc) {
			this.message.set("bcc", bcc);
			return this;
		}
		public Message toMessage() { return message;
		}

	}
	public static class Attachment implements Serializable {
		protected Message message;

		/**
		 * Stored by constant name and read back with valueOf, so only Text or File parse.
		 */
		public enum Type {
			Text,File
		}

		public Attachment() {
			message = new Message("Attachment");
		}

		public Attachment(Message message) {
			this.message = message;
		}


		public String name() {
			return !message.contains("name") ? null : message.get("name").asString();
		}
		public Type type() {
			// Unknown stored text makes valueOf throw IllegalArgumentException.
			return !message.contains("type") ? null : Type.valueOf(message.get("type").asString());
		}
		public String value() {
			return !message.contains("value") ? null : message.get("value").asString();
		}


		public Attachment name(String name) {
			if (name == null) this.message.remove("name");
			else this.message.set("name", name);
			return this;
		}
		public Attachment type(Type type) {
			if (type == null) this.message.remove("type");
			else this.message.set("type", type.name());
			return this;
		}
		public Attachment value(String value) {
			if (value == null) this.message.remove("value");
			else this.message.set("value", value);
			return this;
		}
		public Message toMessage() { return message;
		}

	}


	/**
	 * Returns the wrapped message, including components added through the list views and the
	 * recipient setter.
	 */
	@Override
	public Message toMessage() {
		return super.toMessage();
	}


}
