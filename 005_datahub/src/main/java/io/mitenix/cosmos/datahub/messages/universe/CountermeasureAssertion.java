/*
 * Wraps a Message as a countermeasure assertion holding a condition, a priority and a list of
 * Actuation components. The constructors use the same funnel as the other assertions, so a
 * non-null "id" is on the message before it reaches MessageEvent. Each Actuation wraps its own
 * "Actuation" message. actuationList() exposes these as a cached ArrayList whose add and remove
 * calls also add or remove the matching component in the parent message, and the list setter works
 * only through that view. Actuation.channels() mirrors a string array attribute the same way, but
 * builds a new list on each call.
 */
package io.mitenix.cosmos.datahub.messages.universe;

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

public class CountermeasureAssertion extends MessageEvent implements Serializable {
	/**
	 * Built lazily by actuationList() and then reused, so every caller shares one view; the
	 * message components are read only on that first call.
	 */
	private List<Actuation> actuationList = null;

	public CountermeasureAssertion(String ss, String id) {
		this(new MessageEvent("CountermeasureAssertion", ss).toMessage(), id);
	}

	public CountermeasureAssertion(MessageEvent event) {
		this(event.toMessage());
	}

	public CountermeasureAssertion(Message message) {
		this(message, message.get("id").asString());
	}

	private CountermeasureAssertion(Message message, String id) {
		// requireNonNull throws NullPointerException on a null id, so construction fails rather
		// than leaving "id" unset.
		super(message.set("id", Objects.requireNonNull(id, "Assertion Id cannot be null")));
	}

	public String id() {
		return message.get("id").asString();
	}

	public CountermeasureAssertion ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	public CountermeasureAssertion ss(String ss) {
		super.ss(ss);
		return this;
	}

	public boolean enabled() {
		// An absent "enabled" attribute means true; only an explicit false disables.
		return message.get("enabled").asOptional(boolean.class).orElse(true);
	}

	public CountermeasureAssertion enabled(boolean enabled) {
		this.message.set("enabled", enabled);
		return this;
	}

	public static CountermeasureAssertion fromString(String event) {
		return new CountermeasureAssertion(new MessageReader(event).next());
	}		

	public String condition() {
		return !message.contains("condition") ? null : message.get("condition").asString();
	}

	public String priority() {
		return !message.contains("priority") ? null : message.get("priority").asString();
	}

	public List<Actuation> actuationList() {
		// The cached view is returned as is, so changes made to the message by other means after
		// the first call do not show up in it.
		if (actuationList != null) return actuationList;
		// List view whose additions and removals are mirrored into the message components
		else return actuationList = new ArrayList<Actuation>(message.components("Actuation").stream().map(c -> new CountermeasureAssertion.Actuation(c)).collect(Collectors.toList())) {
			@Override
			public boolean add(Actuation element) {
				// Updates the local list first, then adds the Actuation's own message as a
				// component, so later reads of the message include it.
				super.add(element);
				CountermeasureAssertion.this.message.add(element.toMessage());
				return true;
			}

			@Override
			public void add(int index, Actuation element) {
				// Index-based insertion throws UnsupportedOperationException; only add(Actuation),
				// which mirrors into the message, can insert.
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean remove(Object o) {
				// Non-Actuation arguments return false without touching the list or the message.
				// Actuation has no equals override, so super.remove matches by identity and
				// removes only the same instance held here.
				if (!(o instanceof Actuation)) return false;
				super.remove(o);
				CountermeasureAssertion.this.message.remove(((Actuation) o).toMessage());
				return true;
			}

			@Override
			public Actuation remove(int index) {
				// Delegates to remove(Object) so the removal also reaches the message.
				Actuation element = get(index);
				remove(element);
				return element;
			}

			@Override
			public boolean removeIf(Predicate<? super Actuation> filter) {
				// Matches are collected into a separate list first and removed afterwards, so the
				// list does not change while its indexes are still being scanned.
				return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
			}

			@Override
			public boolean removeAll(Collection<?> c) {
				// Returns true whatever happened, even for an empty collection.
				c.forEach(this::remove);
				return true;
			}

			@Override
			public boolean addAll(Collection<? extends Actuation> c) {
				// Each element goes through add so it is mirrored; like removeAll, it returns true
				// for any input.
				c.forEach(this::add);
				return true;
			}

			@Override
			public boolean addAll(int index, Collection<? extends Actuation> c) {
				throw new UnsupportedOperationException();
			}
		};
	}

	public CountermeasureAssertion condition(String condition) {
		if (condition == null) this.message.remove("condition");
		else this.message.set("condition", condition);
		return this;
	}

	public CountermeasureAssertion priority(String priority) {
		if (priority == null) this.message.remove("priority");
		else this.message.set("priority", priority);
		return this;
	}

	public CountermeasureAssertion actuationList(List<Actuation> actuation) {
		// Calling actuationList() first makes sure the cached field exists before it is used
		// directly. The current elements are copied first, because removing from the live list
		// during its own forEach would throw ConcurrentModificationException. Each element is
		// removed singly so its component leaves the message too, and then the given actuations
		// are appended. Example: replacing current [A, B] with [C] leaves the list holding [C],
		// with A and B removed from the message and C added to it.
		new ArrayList<>(actuationList()).forEach(v -> actuationList.remove(v));
		actuationList.addAll(actuation);
		return this;
	}

	/**
	 * Holds one actuation's fields in its own Message of type "Actuation". The no-argument
	 * constructor starts an empty one, and the Message constructor wraps an existing component as
	 * is.
	 */
	public static class Actuation implements Serializable {
		protected Message message;

		public Actuation() {
			message = new Message("Actuation");
		}

		public Actuation(Message message) {
			this.message = message;
		}		

		public String id() {
			return !message.contains("id") ? null : message.get("id").asString();
		}

		public String name() {
			return !message.contains("name") ? null : message.get("name").asString();
		}

		public String label() {
			return !message.contains("label") ? null : message.get("label").asString();
		}

		public String target() {
			return !message.contains("target") ? null : message.get("target").asString();
		}

		public Integer tries() {
			// Like tryInterval(), reads without a contains() check, so an absent attribute gives
			// whatever asInteger returns.
			return message.get("tries").asInteger();
		}

		public Integer tryInterval() {
			return message.get("tryInterval").asInteger();
		}

		public String extraCondition() {
			return !message.contains("extraCondition") ? null : message.get("extraCondition").asString();
		}

		public String notification() {
			return !message.contains("notification") ? null : message.get("notification").asString();
		}

		public String dismissNotification() {
			return !message.contains("dismissNotification") ? null : message.get("dismissNotification").asString();
		}

		public List<String> channels() {
			// Each call builds a new list from the current array, or an empty one when
			// as(String[].class) returns null. The list mirrors its own edits into "channels", but
			// it does not see later edits made through another list or through the setter.
			String[] array = message.get("channels").as(String[].class);
			// List view whose changes are mirrored into the "channels" attribute
			return new ArrayList<String>(array != null ? Arrays.asList(array) : Collections.emptyList()) {
				@Override
				public boolean add(String value) {
					super.add(value);
					// append adds the value to the "channels" attribute rather than replacing it.
					CountermeasureAssertion.Actuation.this.message.append("channels", value);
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
					CountermeasureAssertion.Actuation.this.message.remove("channels", value);
					return true;
				}

				@Override
				public String remove(int index) {
					// Goes through remove(Object), which drops the first equal string: for
					// ["sms","mail","sms"], remove(2) takes "sms" and removes the one at index 0,
					// leaving ["mail","sms"].
					String element = get(index);
					remove(element);
					return element;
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
					// Also drops the whole attribute from the message, so a cleared list leaves no
					// "channels" entry.
					super.clear();
					CountermeasureAssertion.Actuation.this.message.remove("channels");
				}
			};
		}

		public Actuation id(String id) {
			if (id == null) this.message.remove("id");
			else this.message.set("id", id);
			return this;
		}

		public Actuation name(String name) {
			if (name == null) this.message.remove("name");
			else this.message.set("name", name);
			return this;
		}

		public Actuation label(String label) {
			if (label == null) this.message.remove("label");
			else this.message.set("label", label);
			return this;
		}

		public Actuation target(String target) {
			if (target == null) this.message.remove("target");
			else this.message.set("target", target);
			return this;
		}

		public Actuation tries(Integer tries) {
			// No null branch: the value goes straight to set, unlike the String setters.
			this.message.set("tries", tries);
			return this;
		}

		public Actuation tryInterval(Integer tryInterval) {
			this.message.set("tryInterval", tryInterval);
			return this;
		}

		public Actuation extraCondition(String extraCondition) {
			if (extraCondition == null) this.message.remove("extraCondition");
			else this.message.set("extraCondition", extraCondition);
			return this;
		}

		public Actuation notification(String notification) {
			if (notification == null) this.message.remove("notification");
			else this.message.set("notification", notification);
			return this;
		}

		public Actuation dismissNotification(String dismissNotification) {
			if (dismissNotification == null) this.message.remove("dismissNotification");
			else this.message.set("dismissNotification", dismissNotification);
			return this;
		}

		public Actuation channels(List<String> channels) {
			// Replaces the attribute with the given list in one set call; lists obtained earlier
			// from channels() keep their old contents.
			this.message.set("channels", channels);
			return this;
		}

		public Message toMessage() {
			// Returns the wrapped Message itself, so add(Actuation) in the outer list hands this
			// same object to the parent message.
			return message;
		}		
	}

	public Message toMessage() {
		return super.toMessage();
	}


}
