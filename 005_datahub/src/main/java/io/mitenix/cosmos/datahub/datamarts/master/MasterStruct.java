/*
 * Keeps a struct's attribute values by name for a MasterDatamart, seeded at construction from
 * initDeclaredAttributes and later added to or replaced by package code. When a new name is added,
 * a String-typed definition for it is also appended to the declared-attribute list of the struct's
 * definition. StructDefinitionInternal forwards each query to the definition it looks up by name
 * in MasterDatamart.definition on every call. Equality and hash of a struct depend only on its
 * attribute map.
 */
package io.mitenix.cosmos.datahub.datamarts.master;

import io.mitenix.ness.master.model.Concept;
import io.mitenix.ness.master.model.Struct;
import io.mitenix.ness.master.reflection.AttributeDefinition;
import io.mitenix.ness.master.reflection.StructDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public abstract class MasterStruct implements Struct {

	private final MasterDatamart datamart;
	private final Map<String, Attribute> attributes;

	public MasterStruct(MasterDatamart datamart) {
		this.datamart = datamart;
		// The constructor calls the overridable initDeclaredAttributes, so a subclass override
		// runs before that subclass's own fields are assigned.
		this.attributes = createAllAttributes();
	}

	@Override
	public Attribute attribute(String name) {
		return attributes.get(name);
	}

	@SuppressWarnings("unchecked")
	public List<Concept.Attribute> attributes() {
		// Returns a fresh list in map insertion order: declared attributes first, then those added
		// later. The raw type lets the Attribute values pass as Concept.Attribute.
		return new ArrayList(attributes.values());
	}

	@Override
	public MasterDatamart datamart() {
		return datamart;
	}

	synchronized void addAttribute(String name, Object value) {
		// The put happens even when the name already exists, replacing its value.
		attributes.put(name, new Attribute(name, value));
		List<AttributeDefinition> attributeDefinitions = getDefinition().declaredAttributes();
		// The struct's own lock does not cover the definition list, so the list is locked
		// separately to make the check-then-add atomic.
		synchronized (attributeDefinitions) {
			if (attributeDefinitions.stream().anyMatch(a -> a.name().equals(name))) return;
			// Each added definition reports String as its type, whatever the value's class.
			attributeDefinitions.add(new AttributeDefinition() {
				@Override
				public String name() {
					return name;
				}

				@Override
				public Class<?> type() {
					return String.class;
				}

				@Override
				public String toString() {
					return name;
				}
			});
		}
	}

	/**
	 * A missing name goes through addAttribute, which also registers its definition. An existing
	 * name only gets a new Value, and the definition list is left unchanged.
	 */
	synchronized void updateAttribute(String name, Object newValue) {
		Attribute attribute = attribute(name);
		if (attribute == null) addAttribute(name, newValue);
		else attribute.setValue(newValue);
	}

	public void addChangeListener(Concept.ChangeListener listener) {
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		MasterStruct struct = (MasterStruct) o;
		return attributes.equals(struct.attributes);
	}

	@Override
	public int hashCode() {
		return attributes.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": " + attributes;
	}

	protected Collection<Attribute> initDeclaredAttributes() {
		return new ArrayList<>();
	}

	private Map<String, Attribute> createAllAttributes() {
		Collection<Attribute> declaredAttribs = initDeclaredAttributes();
		// The capacity leaves room for two attributes beyond the declared ones. If declared names
		// repeat, the last one wins.
		Map<String, Attribute> attributes = new LinkedHashMap<>(2 + declaredAttribs.size());
		declaredAttribs.forEach(attr -> attributes.put(attr.name(), attr));
		return attributes;
	}

	protected final class Attribute implements Concept.Attribute {

		private final String name;
		private Value value;

		public Attribute(String name, Object initialValue) {
			this.name = name;
			this.value = new Value(initialValue);
		}

		public AttributeDefinition getDefinition(){
			// Optional.get throws NoSuchElementException when the struct definition has no
			// attribute with this name.
			return MasterStruct.this.getDefinition().attribute(name).get();
		}

		@Override
		public String name() {
			return name;
		}

		@Override
		public Value value() {
			return value;
		}

		private void setValue(Object newValue) {
			this.value = new Value(newValue);
		}

		@Override
		public void addChangeListener(ChangeListener listener) {
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			Attribute attribute = (Attribute) o;
			return name().equals(attribute.name()) &&
					type().equals(attribute.type()) && value.equals(attribute.value());
		}

		@Override
		public int hashCode() {
			return Objects.hash(name(), type(), value());
		}

		@Override
		public String toString() {
			return type().getSimpleName() + " " + name() + " = " + value();
		}
	}

	protected static final class StructDefinitionInternal implements StructDefinition {

		private final String structName;

		public StructDefinitionInternal(String structName) {
			this.structName = structName;
		}

		public String fullName() {
			return definition().fullName();
		}

		public String name() {
			return definition().name();
		}

		public List<AttributeDefinition> declaredAttributes() {
			return definition().declaredAttributes();
		}

		public Optional<StructDefinition> parent() {
			return definition().parent();
		}

		public List<StructDefinition> ancestors() {
			return definition().ancestors();
		}

		public List<StructDefinition> descendants() {
			return definition().descendants();
		}

		public Class<?> javaClass() {
			return definition().javaClass();
		}

		@Override
		public boolean equals(Object o) {
			if(o == null) return false;
			// Delegates to the other object's equals against the resolved definition, so a wrapper
			// equals the definition it resolves to when that definition agrees.
			if (o instanceof StructDefinition) return o.equals(definition());
			return false;
		}

		@Override
		public int hashCode() {
			return definition().hashCode();
		}

		private StructDefinition definition() {
			// Resolved on every call rather than stored, so a struct name absent from
			// MasterDatamart.definition makes every method here throw IllegalStateException.
			return MasterDatamart.definition.struct(structName).orElseThrow(() -> new IllegalStateException("Cannot find definition of " + structName + " in " + MasterDatamart.class.getSimpleName()));
		}
	}
}
