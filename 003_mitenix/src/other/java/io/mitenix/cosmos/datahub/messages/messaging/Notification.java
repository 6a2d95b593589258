/*
 * Wraps a message as a notification and keeps every field in that message: the id, type, channel
 * and language, plus nested Property, Attachment and Recipient components. Getters return null
 * when a field is absent. Setters remove the field when given null and return this, so calls can
 * be chained. The property and attachment lists are built from the message on first access and
 * then cached; their add and remove calls also change the message, so edits made through the lists
 * reach the message that toMessage returns.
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
	public enum Channel {
		Email, Push
	}

	public enum Language {
		en, es, pt
	}

	/**
	 * These stay null until the first call to the matching accessor, which fills them from the
	 * message's components; after that the cached list is not rebuilt, so components added to the
	 * message by other means do not show up in it.
	 */
	private List<Property> propertyList = null;
	private List<Attachment> attachmentList = null;
	private List<Recipient> recipientList = null;

	/**
	 * Builds a MessageEvent of type "Notification" carrying ss, then wraps its message.
	 */
	public Notification(String ss) {
		this(new MessageEvent("Notification", ss).toMessage());
	}

	public Notification(MessageEvent event) {
		this(event.toMessage());
	}

	public Notification(io.mitenix.alexandria.message.Message message) {
		super(message);
	}

	private Notification(io.mitenix.alexandria.message.Message message, String id) {
		// Objects.requireNonNull throws a NullPointerException with this text before the message
		// is touched, so a null id never reaches set.
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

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
	 * MessageReader parses the text and next() supplies the message to wrap; only that one message
	 * is used.
	 */
	public static Notification fromString(String event) {
		return new Notification(new MessageReader(event).next());
	}

	public String id() {
		return !this.message.contains("id") ? null : this.message.get("id").asString();
	}

	@Override
	public String type() {
		return !this.message.contains("type") ? null : this.message.get("type").asString();
	}

	public Channel channel() {
		// Enum valueOf is case-sensitive and throws IllegalArgumentException for unknown text, so
		// a stored "Email" gives Channel.Email while "email" throws.
		return !this.message.contains("channel") ? null : Channel.valueOf(this.message.get("channel").asString());
	}

	public Language language() {
		return !this.message.contains("language") ? null : Language.valueOf(this.message.get("language").asString());
	}

	public List<Property> propertyList() {
		if (propertyList != null) return propertyList;
		// Seeds the list with one Property wrapper for each "Property" component; add appends to
		// both the list and the message, while indexed insertion throws
		// UnsupportedOperationException.
		return propertyList = new ArrayList<Property>(this.message.components("Property").stream().map(c -> new Property(c)).collect(Collectors.toList())) {
			@Override
			public boolean add(Property element) {
				super.add(element);
				Notification.this.message.add(element.toMessage());
				return true;
			}
			@Override
			public void add(int index, Property element) {
				throw new UnsupportedOperationException();
			}
			@Override
			public boolean remove(Object o) {
				// Returns true for any Property, even one that was not in the list; other types
				// return false and change nothing.
				if (!(o instanceof Property)) return false;
				super.remove(o);
				Notification.this.message.remove(((Property)o).toMessage());
				return true;
			}
			@Override
			public Property remove(int index) {
				// Looks up the element by position, then removes it through remove(Object), which
				// also drops its component from the message.
				Property type = get(index);
				remove(type);
				return type;
			}
			@Override
			public boolean removeIf(Predicate<? super Property> filter) {
				// Collects all matches before removing any, so the indexes scanned by get(i) do
				// not shift during the scan; the result is always true, even when nothing matched.
				return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
			}
			@Override
			public boolean removeAll(Collection<?> c) {
				// Each element goes through remove(Object), so the message is updated element by
				// element.
				c.forEach(this::remove);
				return true;
			}
			@Override
			public boolean addAll(Collection<? extends Property> c) {
				c.forEach(this::add);
				return true;
			}
			@Override
			public boolean addAll(int index, Collection<? extends Property> c) {
				throw new UnsupportedOperationException();
			}
		};
	}

	public List<Attachment> attachmentList() {
		if (attachmentList != null) return attachmentList;
		// Works the same way as the property list, over the "Attachment" components.
		return attachmentList = new ArrayList<Attachment>(this.message.components("Attachment").stream().map(c -> new Attachment(c)).collect(Collectors.toList())) {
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
				Notification.this.message.remove(((Attachment)o).toMessage());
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

	/**
	 * Reads the message on every call and is not cached: it wraps only the first "Recipient"
	 * component and returns null when there is none.
	 */
	public Recipient recipient() {
		final List<Message> components = this.message.components("Recipient");
		return components.isEmpty() ? null : new Recipient(components.get(0));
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
		// Iterates over a copy so the cached list can be emptied while it is walked; calling
		// propertyList() first makes sure the field is filled before the lambda uses it. Existing
		// properties are removed before addAll runs, so a null argument throws only after the list
		// and message have already been emptied.
		new ArrayList<>(propertyList()).forEach(v -> propertyList.remove(v));
		propertyList().addAll(property);
		return this;
	}

	public Notification attachmentList(List<Attachment> attachment) {
		// Same replace-all sequence as propertyList(List), applied to attachments.
		new ArrayList<>(attachmentList()).forEach(v -> attachmentList.remove(v));
		attachmentList().addAll(attachment);
		return this;
	}

	public Notification recipient(Recipient recipient) {
		// Removes every "Recipient" component first, so at most one remains afterwards; passing
		// null just clears them.
		this.message.components("Recipient").forEach(v -> this.message.remove(v));
		if (recipient != null) this.message.add(recipient.toMessage());
		return this;
	}

	/**
	 * Field accessors over a message of type "Property"; toMessage hands back that message itself.
	 */
	public static class Property implements Serializable {
		protected Message message;

		public Property() {
			message = new Message("Property");
		}

		public Property(Message message) {
			this.message=message;
		}

		public String name() {
			return !this.message.contains("name") ? null : this.message.get("name").asString();
		}

		public String value() {
			return !this.message.contains("value") ? null : this.message.get("value").asString();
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

		public Message toMessage() {
			return this.message;
		}
	}

	/**
	 * Holds a name, a value and a Type, all read from and written to its own message of type
	 * "Attachment".
	 */
	public static class Attachment implements Serializable {
		public enum Type {
			Text, File
		}

		protected Message message;

		public Attachment() {
			message = new Message("Attachment");
		}

		public Attachment(Message message) {
			this.message=message;
		}

		public String name() {
			return !this.message.contains("name") ? null : this.message.get("name").asString();
		}

		public Type type() {
			// Uses valueOf, so stored text other than "Text" or "File" throws
			// IllegalArgumentException.
			return !this.message.contains("type") ? null : Type.valueOf(this.message.get("type").asString());
		}

		public String value() {
			return !this.message.contains("value") ? null : this.message.get("value").asString();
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

		public Message toMessage() {
			return this.message;
		}
	}

	public static class Recipient implements Serializable {
		protected Message message;

		public Recipient() {
			message = new Message("Recipient");
		}

		public Recipient(Message message) {
			this.message=message;
		}

		public String email() {
			return !this.message.contains("email") ? null : this.message.get("email").asString();
		}

		public String deviceToken() {
			return !this.message.contains("deviceToken") ? null : this.message.get("deviceToken").asString();
		}

		public List<String> cc() {
			// When the "cc" value converts to a null array, the list starts empty. A new list is
			// built on each call and mirrors later edits into the message.
			final String[] array = this.message.get("cc").as(String[].class);
			return new ArrayList<String>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
				@Override
				public boolean add(String value) {
					super.add(value);
					// append adds the value to the multi-valued "cc" field, keeping the message in
					// step with the list.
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
					// Removes only the first equal entry from the list, while the message is asked
					// to remove the value from "cc"; the call returns true whenever a String was
					// given.
					super.remove(value);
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
					// Drops the whole "cc" field rather than removing values one at a time.
					super.clear();
					Recipient.this.message.remove("cc");
				}
			};
		}

		public List<String> bcc() {
			// Works like cc() but reads and writes the "bcc" field.
			final String[] array = this.message.get("bcc").as(String[].class);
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
			// Stores the list as given; unlike the scalar setters, null is passed to set instead
			// of removing the field.
			this.message.set("cc", cc);
			return this;
		}

		public Recipient bcc(List<String> bcc) {
			this.message.set("bcc", bcc);
			return this;
		}

		public Message toMessage() {
			return this.message;
		}
	}

	@Override
	public Message toMessage() {
		return super.toMessage();
	}
}
