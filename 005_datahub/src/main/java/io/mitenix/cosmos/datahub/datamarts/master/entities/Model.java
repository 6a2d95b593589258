/*
 * Holds a model entity with two string attributes and a Profile struct, which in turn holds a list
 * of Variable structs, so a variable is reached through profile().variableList(). Each entity
 * accessor reads its named attribute and converts it to the declared type. The language variants
 * stringify the value and pass it to the datamart's translator. Profile and Variable are value
 * structs whose equality, hash codes and comma-joined text are computed from their attribute
 * values on every call, so two structs compare equal when every value matches.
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

public class Model extends MasterEntity {

	/**
	 * A shared definition that getDefinition returns for every Model instance.
	 */
	public static final EntityDefinition definition = new EntityDefinitionInternal("Model");

	public Model(final String id, final MasterDatamart datamart) {
		super(id, datamart);
	}

	@Override
	public EntityDefinition getDefinition() {
		return definition;
	}

	public String type() {
		return attribute("type").value().as();
	}

	public String target() {
		return attribute("target").value().as();
	}

	/**
	 * The profile struct is the attribute value itself, not an id resolved through the datamart
	 * the way Hardware's links are.
	 */
	public Profile profile() {
		return attribute("profile").value().as();
	}

	public Optional<String> type(final String language) {
		return datamart().translator().translate(String.valueOf(this.type()), language);
	}

	public Optional<String> target(final String language) {
		return datamart().translator().translate(String.valueOf(this.target()), language);
	}

	/**
	 * Sends Profile.toString, which is the text of the variable list, to the translator; a null
	 * profile gives the key "null".
	 */
	public Optional<String> profile(final String language) {
		return datamart().translator().translate(String.valueOf(this.profile()), language);
	}

	/**
	 * Appends type, target and profile after the superclass attributes, matching the keys the
	 * accessors read.
	 */
	@Override
	protected Collection<Attribute> initDeclaredAttributes() {
		final Collection<Attribute> attributes = super.initDeclaredAttributes();
		attributes.add(new Attribute("type", null));
		attributes.add(new Attribute("target", null));
		attributes.add(new Attribute("profile", null));
		return attributes;
	}

	/**
	 * A struct with one attribute, the ordered list of variables; it is built from the datamart
	 * alone and has no id of its own.
	 */
	public static class Profile extends MasterStruct {

		public static final StructDefinition definition = new StructDefinitionInternal("Model$Profile");

		public Profile(final MasterDatamart datamart) {
			super(datamart);
		}

		public List<Variable> variableList() {
			return attribute("variableList").value().as();
		}

		@Override
		public StructDefinition getDefinition() {
			return definition;
		}

		/**
		 * Requires the exact same runtime class before comparing, as the other structs do.
		 */
		@Override
		public boolean equals(final Object obj) {
			if (obj == null)
			return false;
			if (!obj.getClass().equals(this.getClass()))
			return false;
			final Profile other = (Profile)obj;
			// List equality is element-wise and depends on order, so the same variables in a
			// different order make two profiles unequal; each pair of elements is compared with
			// Variable.equals.
			return Objects.equals(variableList(), other.variableList());
		}

		/**
		 * Hashes only the list, which is the only value equals compares.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(variableList());
		}

		/**
		 * With a single value, appending a comma and then cutting it leaves just the list's text,
		 * or "null" when there is no list.
		 */
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append(variableList()).append(',');
			if (sb.length() > 0)
			sb.setLength(sb.length() - 1);
			return sb.toString();
		}

		@Override
		protected Collection<Attribute> initDeclaredAttributes() {
			final Collection<Attribute> attributes = super.initDeclaredAttributes();
			attributes.add(new Attribute("variableList", null));
			return attributes;
		}

		/**
		 * Describes one entry of a profile's variable list through thirteen named attributes;
		 * priority is the only numeric one, while min and max are stored as strings.
		 */
		public static class Variable extends MasterStruct {

			public static final StructDefinition definition = new StructDefinitionInternal("Model$Profile$Variable");

			public Variable(final MasterDatamart datamart) {
				super(datamart);
			}

			public String name() {
				return attribute("name").value().as();
			}

			public String className() {
				return attribute("className").value().as();
			}

			public String label() {
				return attribute("label").value().as();
			}

			public String type() {
				return attribute("type").value().as();
			}

			public String operator() {
				return attribute("operator").value().as();
			}

			public String unit() {
				return attribute("unit").value().as();
			}

			public String symbol() {
				return attribute("symbol").value().as();
			}

			/**
			 * The values are a list of strings held as one attribute value.
			 */
			public List<String> values() {
				return attribute("values").value().as();
			}

			/**
			 * Priority is boxed; unboxing a null priority into an int throws NullPointerException.
			 */
			public Integer priority() {
				return attribute("priority").value().as();
			}

			/**
			 * The bounds are strings, so comparing them directly compares text: "10" sorts before
			 * "9". Any numeric check needs to parse them first.
			 */
			public String min() {
				return attribute("min").value().as();
			}

			public String max() {
				return attribute("max").value().as();
			}

			public String description() {
				return attribute("description").value().as();
			}

			public String format() {
				return attribute("format").value().as();
			}

			@Override
			public StructDefinition getDefinition() {
				return definition;
			}

			/**
			 * Requires the exact same class, then compares all thirteen values with
			 * Objects.equals, where two nulls count as equal.
			 */
			@Override
			public boolean equals(final Object obj) {
				if (obj == null)
				return false;
				if (!obj.getClass().equals(this.getClass()))
				return false;
				final Variable other = (Variable)obj;
				return Objects.equals(name(), other.name())
				&& Objects.equals(className(), other.className())
				&& Objects.equals(label(), other.label())
				&& Objects.equals(type(), other.type())
				&& Objects.equals(operator(), other.operator())
				&& Objects.equals(unit(), other.unit())
				&& Objects.equals(symbol(), other.symbol())
				&& Objects.equals(values(), other.values())
				&& Objects.equals(priority(), other.priority())
				&& Objects.equals(min(), other.min())
				&& Objects.equals(max(), other.max())
				&& Objects.equals(description(), other.description())
				&& Objects.equals(format(), other.format());
			}

			/**
			 * Hashes the same thirteen values that equals compares, keeping hash codes consistent
			 * with equality.
			 */
			@Override
			public int hashCode() {
				return Objects.hash(name()
				,className()
				,label()
				,type()
				,operator()
				,unit()
				,symbol()
				,values()
				,priority()
				,min()
				,max()
				,description()
				,format());
			}

			/**
			 * Joins the thirteen values in declaration order. For a variable named t with values
			 * [a, b] and nothing else set, the text starts with "t", then six "null" fields, then
			 * "[a, b]".
			 */
			@Override
			public String toString() {
				final StringBuilder sb = new StringBuilder();
				sb.append(name()).append(',');
				sb.append(className()).append(',');
				sb.append(label()).append(',');
				sb.append(type()).append(',');
				sb.append(operator()).append(',');
				sb.append(unit()).append(',');
				sb.append(symbol()).append(',');
				sb.append(values()).append(',');
				sb.append(priority()).append(',');
				sb.append(min()).append(',');
				sb.append(max()).append(',');
				sb.append(description()).append(',');
				sb.append(format()).append(',');
				// Drops the comma added after format, the last value.
				if (sb.length() > 0)
				sb.setLength(sb.length() - 1);
				return sb.toString();
			}

			/**
			 * Registers the thirteen names after the superclass attributes, in the same order the
			 * accessors, equals and toString use them.
			 */
			@Override
			protected Collection<Attribute> initDeclaredAttributes() {
				final Collection<Attribute> attributes = super.initDeclaredAttributes();
				attributes.add(new Attribute("name", null));
				attributes.add(new Attribute("className", null));
				attributes.add(new Attribute("label", null));
				attributes.add(new Attribute("type", null));
				attributes.add(new Attribute("operator", null));
				attributes.add(new Attribute("unit", null));
				attributes.add(new Attribute("symbol", null));
				attributes.add(new Attribute("values", null));
				attributes.add(new Attribute("priority", null));
				attributes.add(new Attribute("min", null));
				attributes.add(new Attribute("max", null));
				attributes.add(new Attribute("description", null));
				attributes.add(new Attribute("format", null));
				return attributes;
			}
		}
	}
}
