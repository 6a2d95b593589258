/*
 * Wraps a notification event around a Message. Getters read named attributes, or Recipient,
 * Attachment and Property components, from the shared message. Setters write or remove those
 * values and return this for chaining; a null passed to a scalar setter removes the attribute
 * instead of storing it. The attachment and property lists are built from the message components
 * on first use and then cached. Their mutators update the list and the message components
 * together, so edits should go through these lists or the list setters. Recipient, Attachment and
 * Property are thin wrappers over their own component messages.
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

	public enum Channel { Email, Push }
	public enum Language { en, es, pt }

	/**
	 * Caches filled on the first call to attachmentList() or propertyList(). Later calls return
	 * the same list, so it reflects only changes made through that list.
	 */
	private List<Recipient> recipientList = null;
	private List<Attachment> attachmentList = null;
	private List<Property> propertyList = null;

	/**
	 * Builds a fresh event of type "Notification" with the given ss value, then wraps its message.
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
	 * Stores the id on the message before the superclass takes it. A null id throws
	 * NullPointerException carrying the given text.
	 */
	private Notification(Message message, String id) {
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	/**
	 * Overridden only to narrow the return type, so chained calls keep the Notification type.
	 */
	public Notification ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	public Notification ss(String ss) {
		super.ss(ss);
		return this;
	}

	/**
	 * Parses the text and wraps only the first message the reader yields.
	 */
	public static Notification fromString(String event) {
		return new Notification(new MessageReader(event).next());
	}

	/**
	 * Every attribute getter checks contains first, so an absent key gives null instead of a
	 * lookup on a missing value.
	 */
	public String id() {
		return !this.message.contains("id") ? null : this.message.get("id").asString();
	}

	public String type() {
		return !this.message.contains("type") ? null : this.message.get("type").asString();
	}

	/**
	 * Channel.valueOf throws IllegalArgumentException if the stored text is not exactly Email or
	 * Push.
	 */
	public Channel channel() {
		return !this.message.contains("channel") ? null : Channel.valueOf(this.message.get("channel").asString());
	}

	public Language language() {
		return !this.message.contains("language") ? null : Language.valueOf(this.message.get("language").asString());
	}

	/**
	 * Only the first Recipient component is used, wrapped in a new Recipient on each call; no
	 * component gives null.
	 */
	public Recipient recipient() {
		List<Message> components = this.message.components("Recipient");
		return components.isEmpty() ? null : new Recipient(components.get(0));
	}

	public List<Attachment> attachmentList() {
		if (this.attachmentList != null) return this.attachmentList;
		// The ArrayList copy constructor does not call the overridden add, so components already
		// in the message are loaded without being appended again.
		return this.attachmentList = new ArrayList<Attachment>(this.message.components("Attachment").stream().map(c -> new Attachment(c)).collect(java.util.stream.Collectors.toList())) {
			@Override
			public boolean add(Attachment element) {
				super.add(element);
				message.add(element.toMessage());
				return true;
			}

			@Override
			public void add(int index, Attachment element) {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean remove(Object o) {
				if(!(o instanceof Attachment)) return false;
				super.remove(o);
				message.remove(((Attachment) o).toMessage());
				return true;
			}

			@Override
			public Attachment remove(int index) {
				Attachment element = get(index);
				remove(element);
				return element;
			}

			@Override
			public boolean removeIf(Predicate<? super Attachment> filter) {
				return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i)))
						.mapToObj(this::get).collect(Collectors.toList()));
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
	 * Same lazy, mirrored list as attachmentList(), but over Property components.
	 */
	public List<Property> propertyList() {
		if (this.propertyList != null) return this.propertyList;
		// The copy constructor bypasses the overridden add, so properties already stored are not
		// duplicated in the message.
		return this.propertyList = new ArrayList<Property>(this.message.components("Property").stream().map(c -> new Property(c)).collect(java.util.stream.Collectors.toList())) {
			@Override
			public boolean add(Property element) {
				super.add(element);
				message.add(element.toMessage());
				return true;
			}

			@Override
			public void add(int index, Property element) {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean remove(Object o) {
				if(!(o instanceof Property)) return false;
				// Property keeps Object identity for equality, so only the exact wrapper instance
				// is removed from the list and the message.
				super.remove(o);
				message.remove(((Property) o).toMessage());
				return true;
			}

			@Override
			public Property remove(int index) {
				Property element = get(index);
				remove(element);
				return element;
			}

			@Override
			public boolean removeIf(Predicate<? super Property> filter) {
				return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i)))
						.mapToObj(this::get).collect(Collectors.toList()));
			}

			@Override
			public boolean removeAll(Collection<?> c) {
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

	public Notification id(String id) {
		if(id == null) message.remove("id");
		else message.set("id", id);
		return this;
	}

	public Notification type(String type) {
		if(type == null) message.remove("type");
		else message.set("type", type);
		return this;
	}

	public Notification channel(Channel channel) {
		if(channel == null) message.remove("channel");
		else message.set("channel", channel.name());
		return this;
	}

	public Notification language(Language language) {
		if(language == null) message.remove("language");
		else message.set("language", language.name());
		return this;
	}

	/**
	 * Removes all existing Recipient components first, so at most one remains; a null argument
	 * leaves none.
	 */
	public Notification recipient(Recipient recipient) {
		this.message.components("Recipient").forEach(this.message::remove);
		if(recipient != null) this.message.add(recipient.toMessage());
		return this;
	}

	/**
	 * Calling attachmentList() first ensures the cache is built before the field is used. The copy
	 * keeps the loop from removing items from the list it is iterating. Each old attachment is
	 * dropped, then each new one is added through the mirrored add. A null argument throws
	 * NullPointerException in addAll.
	 */
	public Notification attachmentList(List<Attachment> attachment) {
		new ArrayList<>(attachmentList()).forEach(this.attachmentList::remove);
		this.attachmentList.addAll(attachment);
		return this;
	}

	/**
	 * Same replace-all sequence as attachmentList(List), applied to Property components.
	 */
	public Notification propertyList(List<Property> property) {
		new ArrayList<>(propertyList()).forEach(this.propertyList::remove);
		this.propertyList.addAll(property);
		return this;
	}

	/**
	 * Wraps a "Recipient" component. The message field is the backing store that every getter and
	 * setter reads and writes.
	 */
	@SuppressWarnings("unused")
	public static class Recipient implements Serializable {

		protected Message message;

		public Recipient() {
			this.message = new Message("Recipient");
		}

		public Recipient(Message message) {
			this.message = message;
		}

		public String email() {
			return !this.message.contains("email") ? null : this.message.get("email").asString();
		}

		public String deviceToken() {
			return !this.message.contains("deviceToken") ? null : this.message.get("deviceToken").asString();
		}

		/**
		 * Builds a new list on each call from the "cc" array, so separate calls return separate
		 * lists; a null array gives an empty list. Edits to the returned list are written back to
		 * the "cc" values.
		 */
		public List<String> cc() {
			String[] array = this.message.get("cc").as(String[].class);
			return new ArrayList<String>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
				@Override
				public boolean add(String value) {
					super.add(value);
					// Appends the value to the "cc" attribute instead of replacing the whole
					// array.
					message.append("cc", value);
					return true;
				}

				@Override
				public void add(int index, String element) {
					throw new UnsupportedOperationException();
				}

				@Override
				public boolean remove(Object value) {
					if(!(value instanceof String)) return false;
					super.remove(value);
					message.remove("cc", value);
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
					return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i)))
							.mapToObj(this::get).collect(Collectors.toList()));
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
					message.remove("cc");
				}
			};
		}

		/**
		 * Mirrors cc() for the "bcc" attribute, with the same add, remove and clear write-through.
		 */
		public List<String> bcc() {
			String[] array = this.message.get("bcc").as(String[].class);
			return new ArrayList<String>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
				@Override
				public boolean add(String value) {
					super.add(value);
					message.append("bcc", value);
					return true;
				}

				@Override
				public void add(int index, String element) {
					throw new UnsupportedOperationException();
				}

				@Override
				public boolean remove(Object value) {
					if(!(value instanceof String)) return false;
					super.remove(value);
					message.remove("bcc", value);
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
					return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i)))
							.mapToObj(this::get).collect(Collectors.toList()));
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
					message.remove("bcc");
				}
			};
		}

		public Recipient email(String email) {
			if(email == null) message.remove("email");
			else message.set("email", email);
			return this;
		}

		public Recipient deviceToken(String deviceToken) {
			if(deviceToken == null) message.remove("deviceToken");
			else message.set("deviceToken", deviceToken);
			return this;
		}

		/**
		 * Unlike the scalar setters, this one has no null branch; the list is passed straight to
		 * set.
		 */
		public Recipient cc(List<String> cc) {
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

	/**
	 * Wraps an "Attachment" component with a name, a value and a Type of Text or File.
	 */
	@SuppressWarnings("unused")
	public static class Attachment implements Serializable {

		public enum Type { Text, File }

		protected Message message;

		public Attachment() {
			this.message = new Message("Attachment");
		}

		public Attachment(Message message) {
			this.message = message;
		}

		public String name() {
			return !this.message.contains("name") ? null : this.message.get("name").asString();
		}

		public Type type() {
			// Type.valueOf throws IllegalArgumentException for stored text other than Text or
			// File.
			return !this.message.contains("type") ? null : Type.valueOf(this.message.get("type").asString());
		}

		public String value() {
			return !this.message.contains("value") ? null : this.message.get("value").asString();
		}

		public Attachment name(String name) {
			if(name == null) message.remove("name");
			else message.set("name", name);
			return this;
		}

		public Attachment type(Type type) {
			if(type == null) message.remove("type");
			else message.set("type", type.name());
			return this;
		}

		public Attachment value(String value) {
			if(value == null) message.remove("value");
			else message.set("value", value);
			return this;
		}

		public Message toMessage() {
			return this.message;
		}

	}

	/**
	 * Wraps a "Property" component holding a name and a string value.
	 */
	@SuppressWarnings("unused")
	public static class Property implements Serializable {

		protected Message message;

		public Property() {
			this.message = new Message("Property");
		}

		public Property(Message message) {
			this.message = message;
		}

		public String name() {
			return !this.message.contains("name") ? null : this.message.get("name").asString();
		}

		public String value() {
			return !this.message.contains("value") ? null : this.message.get("value").asString();
		}

		public Property name(String name) {
			if(name == null) message.remove("name");
			else message.set("name", name);
			return this;
		}

		public Property value(String value) {
			if(value == null) message.remove("value");
			else message.set("value", value);
			return this;
		}

		public Message toMessage() {
			return this.message;
		}

	}

	/**
	 * Returns the message kept by the superclass, the same one every accessor here reads and
	 * writes.
	 */
	public Message toMessage() {
		return super.toMessage();
	}
}
