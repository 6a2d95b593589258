/*
 * Exposes a countermeasure entity bound to a MasterDatamart. Each accessor looks up a named
 * attribute and returns its value converted to the declared type. Each one-argument variant turns
 * that value into text with String.valueOf and passes it, with a language code, to the datamart's
 * translator. The nested Actuation struct describes one element of actuationList; its equality,
 * hash and text form are all built from the same ten attribute values, which are read through its
 * accessors on every call.
 */
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.cosmos.datahub.datamarts.master.MasterStruct;
import io.mitenix.ness.master.reflection.EntityDefinition;
import io.mitenix.ness.master.reflection.StructDefinition;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class Countermeasure extends MasterEntity {

	/**
	 * A single definition shared by every Countermeasure instance; getDefinition hands back this
	 * same object instead of building one per call.
	 */
	public static final EntityDefinition definition = new EntityDefinitionInternal("Countermeasure");

	public Countermeasure(final String id, final MasterDatamart datamart) {
		super(id, datamart);
	}

	@Override
	public EntityDefinition getDefinition() {
		return definition;
	}

	public String condition() {
		return attribute("condition").value().as();
	}

	public String priority() {
		return attribute("priority").value().as();
	}

	/**
	 * The whole list is one attribute value, and its elements are the Actuation structs declared
	 * below.
	 */
	public List<Actuation> actuationList() {
		return attribute("actuationList").value().as();
	}

	/**
	 * String.valueOf turns a null condition into the text "null", so the translator is still
	 * called and receives that word rather than a null key.
	 */
	public Optional<String> condition(final String language) {
		return datamart().translator().translate(String.valueOf(this.condition()), language);
	}

	public Optional<String> priority(final String language) {
		return datamart().translator().translate(String.valueOf(this.priority()), language);
	}

	/**
	 * The key passed to the translator is the list's toString. For standard lists this is a
	 * bracketed join of each Actuation.toString: one actuation with only id a1 set gives
	 * "[a1,null,null,null,null,null,null,null,null,null]".
	 */
	public Optional<String> actuationList(final String language) {
		return datamart().translator().translate(String.valueOf(this.actuationList()), language);
	}

	/**
	 * Calls the superclass first so its attributes stay in the collection, then appends the three
	 * names this class reads. The strings must match those passed to attribute(...) exactly.
	 */
	@Override
	protected Collection<Attribute> initDeclaredAttributes() {
		final Collection<Attribute> attributes = super.initDeclaredAttributes();
		attributes.add(new Attribute("condition", null));
		attributes.add(new Attribute("priority", null));
		attributes.add(new Attribute("actuationList", null));
		return attributes;
	}

	/**
	 * A value struct built from a datamart alone, with no id argument; all of its data is held in
	 * the ten attributes registered in its initDeclaredAttributes.
	 */
	public static class Actuation extends MasterStruct {

		/**
		 * The definition name joins outer and inner type with "$", the same way the Model struct
		 * definitions are named.
		 */
		public static final StructDefinition definition = new StructDefinitionInternal("Countermeasure$Actuation");

		public Actuation(final MasterDatamart datamart) {
			super(datamart);
		}

		public String id() {
			return attribute("id").value().as();
		}

		public String name() {
			return attribute("name").value().as();
		}

		public String label() {
			return attribute("label").value().as();
		}

		public String target() {
			return attribute("target").value().as();
		}

		/**
		 * Tries and tryInterval come back boxed; assigning either one to an int unboxes it and
		 * throws NullPointerException when the value is null.
		 */
		public Integer tries() {
			return attribute("tries").value().as();
		}

		public Integer tryInterval() {
			return attribute("tryInterval").value().as();
		}

		public String extraCondition() {
			return attribute("extraCondition").value().as();
		}

		public String notification() {
			return attribute("notification").value().as();
		}

		public String dismissNotification() {
			return attribute("dismissNotification").value().as();
		}

		public List<String> channels() {
			return attribute("channels").value().as();
		}

		@Override
		public StructDefinition getDefinition() {
			return definition;
		}

		/**
		 * Requires the exact same runtime class, so an instance of a subclass never equals an
		 * Actuation. It then compares all ten values with Objects.equals, where two nulls count as
		 * equal.
		 */
		@Override
		public boolean equals(final Object obj) {
			if (obj == null)
			return false;
			if (!obj.getClass().equals(this.getClass()))
			return false;
			final Actuation other = (Actuation)obj;
			return Objects.equals(id(), other.id())
			&& Objects.equals(name(), other.name())
			&& Objects.equals(label(), other.label())
			&& Objects.equals(target(), other.target())
			&& Objects.equals(tries(), other.tries())
			&& Objects.equals(tryInterval(), other.tryInterval())
			&& Objects.equals(extraCondition(), other.extraCondition())
			&& Objects.equals(notification(), other.notification())
			&& Objects.equals(dismissNotification(), other.dismissNotification())
			&& Objects.equals(channels(), other.channels());
		}

		/**
		 * Hashes the same ten values that equals compares, in the same order, so equal actuations
		 * always have equal hash codes.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(id()
			,name()
			,label()
			,target()
			,tries()
			,tryInterval()
			,extraCondition()
			,notification()
			,dismissNotification()
			,channels());
		}

		/**
		 * Appends the values in declaration order, each followed by a comma; StringBuilder prints
		 * nulls as "null". With only id a1 and name n set, the result is "a1,n" followed by eight
		 * ",null" parts.
		 */
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append(id()).append(',');
			sb.append(name()).append(',');
			sb.append(label()).append(',');
			sb.append(target()).append(',');
			sb.append(tries()).append(',');
			sb.append(tryInterval()).append(',');
			sb.append(extraCondition()).append(',');
			sb.append(notification()).append(',');
			sb.append(dismissNotification()).append(',');
			sb.append(channels()).append(',');
			// Drops the comma left after the last value, channels.
			if (sb.length() > 0)
			sb.setLength(sb.length() - 1);
			return sb.toString();
		}

		/**
		 * Follows the same pattern as the entity: the superclass attributes first, then the ten
		 * names the accessors read.
		 */
		@Override
		protected Collection<Attribute> initDeclaredAttributes() {
			final Collection<Attribute> attributes = super.initDeclaredAttributes();
			attributes.add(new Attribute("id", null));
			attributes.add(new Attribute("name", null));
			attributes.add(new Attribute("label", null));
			attributes.add(new Attribute("target", null));
			attributes.add(new Attribute("tries", null));
			attributes.add(new Attribute("tryInterval", null));
			attributes.add(new Attribute("extraCondition", null));
			attributes.add(new Attribute("notification", null));
			attributes.add(new Attribute("dismissNotification", null));
			attributes.add(new Attribute("channels", null));
			return attributes;
		}
	}
}
