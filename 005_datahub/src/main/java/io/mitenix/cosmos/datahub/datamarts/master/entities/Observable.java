/*
 * Models an abstract master record that a MasterDatamart serves by id, with each field kept in a
 * named attribute that initDeclaredAttributes registers after the parent's ones. Plain-valued
 * accessors read an attribute and convert it with as(). Reference accessors read a stored id
 * string and resolve it through the datamart, so each call does a fresh lookup. Every language
 * overload turns an accessor's result into text with String.valueOf and hands it to the datamart's
 * translator. The nested Operation, Procedure and Parameter structs form a three-level value tree
 * held in operationList, and each is compared and hashed by its own attributes.
 */
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.cosmos.datahub.datamarts.master.MasterStruct;
import io.mitenix.ness.master.reflection.EntityDefinition;
import io.mitenix.ness.master.reflection.StructDefinition;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public abstract class Observable extends MasterEntity {
	/**
	 * Subclasses declare their own static definition and override getDefinition, so the definition
	 * reported follows the runtime class, not this field.
	 */
	public static final EntityDefinition definition = new EntityDefinitionInternal("Observable");

	public Observable(String id, MasterDatamart datamart) {
		super(id, datamart);
	}

	@Override
	public EntityDefinition getDefinition() {
		return definition;
	}

	public String label() {return attribute("label").value().as();}

	/**
	 * The attribute holds the place id as a string, and the Place object is fetched from the
	 * datamart on each call.
	 */
	public Place place() {return datamart().place(attribute("place").value().as(String.class));}

	public String team() {return attribute("team").value().as();}

	public Model model() {return datamart().model(attribute("model").value().as(String.class));}

	/**
	 * container refers to another Observable by id, so records can be nested inside one another.
	 */
	public Observable container() {return datamart().observable(attribute("container").value().as(String.class));}

	public Observer observer() {return datamart().observer(attribute("observer").value().as(String.class));}

	public Person responsible() {return datamart().person(attribute("responsible").value().as(String.class));}

	public List<String> tags() {return attribute("tags").value().as();}

	public List<Operation> operationList() {return attribute("operationList").value().as();}

	/**
	 * String.valueOf turns a null label into the text "null" instead of passing null, so translate
	 * always gets a non-null key; a label "Pump" is looked up as "Pump".
	 */
	public Optional<String> label(String language) {
		return datamart().translator().translate(String.valueOf(label()), language);
	}

	/**
	 * The key is the referenced Place's toString text, not the stored id, and if place() returns
	 * null the key is "null".
	 */
	public Optional<String> place(String language) {
		return datamart().translator().translate(String.valueOf(place()), language);
	}

	public Optional<String> team(String language) {
		return datamart().translator().translate(String.valueOf(team()), language);
	}

	public Optional<String> model(String language) {
		return datamart().translator().translate(String.valueOf(model()), language);
	}

	public Optional<String> container(String language) {
		return datamart().translator().translate(String.valueOf(container()), language);
	}

	public Optional<String> observer(String language) {
		return datamart().translator().translate(String.valueOf(observer()), language);
	}

	public Optional<String> responsible(String language) {
		return datamart().translator().translate(String.valueOf(responsible()), language);
	}

	/**
	 * A list is translated as its toString, so tags [a, b] are looked up as the single text "[a,
	 * b]" rather than tag by tag.
	 */
	public Optional<String> tags(String language) {
		return datamart().translator().translate(String.valueOf(tags()), language);
	}

	/**
	 * Operations are rendered by their toString inside list brackets, so one operation with
	 * activity A, name B and no procedures gives the key "[A,B,[]]".
	 */
	public Optional<String> operationList(String language) {
		return datamart().translator().translate(String.valueOf(operationList()), language);
	}

	@Override
	protected Collection<Attribute> initDeclaredAttributes() {
		// The parent's collection is extended in place and returned, so it must be mutable, and
		// the parent's attributes come before the nine declared here.
		Collection<Attribute> attributes = super.initDeclaredAttributes();
		attributes.add(new Attribute("label", null));
		attributes.add(new Attribute("place", null));
		attributes.add(new Attribute("team", null));
		attributes.add(new Attribute("model", null));
		attributes.add(new Attribute("container", null));
		attributes.add(new Attribute("observer", null));
		attributes.add(new Attribute("responsible", null));
		attributes.add(new Attribute("tags", null));
		attributes.add(new Attribute("operationList", null));
		return attributes;
	}

	/**
	 * A struct rather than an entity: the constructor takes only the datamart and no id, so an
	 * Operation is identified by its activity, name and procedures, which equals and hashCode
	 * compare.
	 */
	public static class Operation extends MasterStruct {
		public static final StructDefinition definition = new StructDefinitionInternal("Observable$Operation");

		public Operation(MasterDatamart datamart) {
			super(datamart);
		}

		public String activity() {return attribute("activity").value().as();}

		public String name() {return attribute("name").value().as();}

		public List<Procedure> procedureList() {return attribute("procedureList").value().as();}


		@Override
		public StructDefinition getDefinition() {
			return definition;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) return false;
			// Requiring the exact same class means an instance of a subclass of Operation never
			// equals a plain Operation, which keeps equals symmetric.
			if (!obj.getClass().equals(getClass())) return false;
			Operation other = (Operation) obj;
			return java.util.Objects.equals(this.activity(), other.activity()) && java.util.Objects.equals(this.name(), other.name()) && java.util.Objects.equals(this.procedureList(), other.procedureList());
		}

		@Override
		public int hashCode() {
			// Hashes the same three accessors that equals compares, so equal operations share a
			// hash code.
			return java.util.Objects.hash(this.activity(), this.name(), this.procedureList());
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(this.activity()).append(',');
			sb.append(this.name()).append(',');
			sb.append(this.procedureList()).append(',');
			// Every field appends a trailing comma, so this always trims the last one; activity
			// "run", name "start" and an empty procedure list give "run,start,[]".
			if (sb.length() > 0) sb.setLength(sb.length() - 1);
			return sb.toString();
		}

		@Override
		protected Collection<Attribute> initDeclaredAttributes() {
			Collection<Attribute> attributes = super.initDeclaredAttributes();
			attributes.add(new Attribute("activity", null));
			attributes.add(new Attribute("name", null));
			attributes.add(new Attribute("procedureList", null));
			return attributes;
		}

		public static class Procedure extends MasterStruct {
			public static final StructDefinition definition = new StructDefinitionInternal("Observable$Operation$Procedure");

			public Procedure(MasterDatamart datamart) {
				super(datamart);
			}

			public String name() {return attribute("name").value().as();}

			public String returnType() {return attribute("returnType").value().as();}

			public String description() {return attribute("description").value().as();}

			/**
			 * Parameters form the third level of the tree: an Operation lists Procedures, and each
			 * Procedure lists Parameters.
			 */
			public List<Parameter> parameterList() {return attribute("parameterList").value().as();}


			@Override
			public StructDefinition getDefinition() {
				return definition;
			}

			@Override
			public boolean equals(Object obj) {
				if (obj == null) return false;
				if (!obj.getClass().equals(getClass())) return false;
				Procedure other = (Procedure) obj;
				// All four attributes are compared with Objects.equals, so two procedures that
				// both have a null description can still be equal.
				return java.util.Objects.equals(this.name(), other.name()) && java.util.Objects.equals(this.returnType(), other.returnType()) && java.util.Objects.equals(this.description(), other.description()) && java.util.Objects.equals(this.parameterList(), other.parameterList());
			}

			@Override
			public int hashCode() {
				return java.util.Objects.hash(this.name(), this.returnType(), this.description(), this.parameterList());
			}

			@Override
			public String toString() {
				StringBuilder sb = new StringBuilder();
				sb.append(this.name()).append(',');
				sb.append(this.returnType()).append(',');
				sb.append(this.description()).append(',');
				sb.append(this.parameterList()).append(',');
				// A procedure named "stop" with return type "void", a null description and no
				// parameters prints as "stop,void,null,[]".
				if (sb.length() > 0) sb.setLength(sb.length() - 1);
				return sb.toString();
			}

			@Override
			protected Collection<Attribute> initDeclaredAttributes() {
				Collection<Attribute> attributes = super.initDeclaredAttributes();
				attributes.add(new Attribute("name", null));
				attributes.add(new Attribute("returnType", null));
				attributes.add(new Attribute("description", null));
				attributes.add(new Attribute("parameterList", null));
				return attributes;
			}

			public static class Parameter extends MasterStruct {
				public static final StructDefinition definition = new StructDefinitionInternal("Observable$Operation$Procedure$Parameter");

				public Parameter(MasterDatamart datamart) {
					super(datamart);
				}

				public String type() {return attribute("type").value().as();}

				public String name() {return attribute("name").value().as();}


				@Override
				public StructDefinition getDefinition() {
					return definition;
				}

				@Override
				public boolean equals(Object obj) {
					if (obj == null) return false;
					if (!obj.getClass().equals(getClass())) return false;
					Parameter other = (Parameter) obj;
					// Equality depends only on type and name, the two attributes this struct
					// declares.
					return java.util.Objects.equals(this.type(), other.type()) && java.util.Objects.equals(this.name(), other.name());
				}

				@Override
				public int hashCode() {
					return java.util.Objects.hash(this.type(), this.name());
				}

				@Override
				public String toString() {
					StringBuilder sb = new StringBuilder();
					sb.append(this.type()).append(',');
					sb.append(this.name()).append(',');
					// A parameter with type "int" and name "count" prints as "int,count".
					if (sb.length() > 0) sb.setLength(sb.length() - 1);
					return sb.toString();
				}

				@Override
				protected Collection<Attribute> initDeclaredAttributes() {
					Collection<Attribute> attributes = super.initDeclaredAttributes();
					attributes.add(new Attribute("type", null));
					attributes.add(new Attribute("name", null));
					return attributes;
				}
			}
		}
	}
}
