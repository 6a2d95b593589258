/*
 * Serves as a base for datamart entities whose attributes live in a name-keyed LinkedHashMap. The
 * map is seeded in the constructor from initDeclaredAttributes and keeps insertion order. An
 * attribute added later under a name the struct definition lacks is appended to that definition as
 * a String-typed entry, so the definition grows with the data. Reads and writes of the map
 * synchronize on the instance. Equality and hash code depend only on the attribute map, so two
 * structs of the same class with equal attributes are equal whatever their datamart.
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
		// This calls the overridable initDeclaredAttributes before subclass fields are
		// initialized, so overrides must not rely on their own instance fields.
		this.attributes = createAllAttributes();
	}

	@Override
	public synchronized Attribute attribute(String name) {
		return this.attributes.get(name);
	}

	@Override
	public synchronized List<Concept.Attribute> attributes() {
		// Returns a copy, so callers cannot change the map, though the Attribute objects
		// themselves are shared.
		return new ArrayList<>(attributes.values());
	}

	@Override
	public MasterDatamart datamart() {
		return datamart;
	}

	synchronized void addAttribute(String name, Object value) {
		// put replaces any attribute already held under this name.
		attributes.put(name, new Attribute(name, value));
		// The new entry is added to the list that declaredAttributes returns, so that list must be
		// modifiable.
		List<AttributeDefinition> attributeDefinitions = getDefinition().declaredAttributes();
		// A name the definition already declares is left unchanged, so each name appears there
		// once.
		if (attributeDefinitions.stream().anyMatch(a -> a.name().equals(name)))
			return;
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

	synchronized void updateAttribute(String name, Object newValue) {
		Attribute attribute = attribute(name);
		// An unknown name is created, along with its definition entry; a known name gets a new
		// Value in place of the old one.
		if (attribute == null) addAttribute(name, newValue);
		else attribute.setValue(newValue);
	}

	@Override
	public void addChangeListener(Concept.ChangeListener listener) {
		// not implemented
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		MasterStruct that = (MasterStruct) o;
		// The datamart is not compared, only the attributes.
		return attributes.equals(that.attributes);
	}

	@Override
	public int hashCode() {
		return attributes.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": " + attributes;
	}


	/**
	 * Overridden by subclasses to supply their declared attributes.
	 */
	protected Collection<Attribute> initDeclaredAttributes() {
		return new ArrayList<>();
	}

	private Map<String, Attribute> createAllAttributes() {
		Collection<Attribute> declaredAttribs = initDeclaredAttributes();
		Map<String, Attribute> attributes = new LinkedHashMap<>(2 + declaredAttribs.size());
		declaredAttribs.forEach(attr -> attributes.put(attr.name(), attr));
		return attributes;
	}

	protected final class Attribute implements Concept.Attribute {
		private final String name;
		private Attribute.Value value;

		public Attribute(String name, Object initialValue) {
			this.name = name;
			this.value = new Attribute.Value(initialValue);
		}

		@Override
		public AttributeDefinition getDefinition() {
			// get() throws NoSuchElementException if the definition has no attribute by this name;
			// addAttribute makes sure one exists for the names it adds.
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
			// The old Value object is replaced, not changed, so a Value read earlier keeps the old
			// content.
			this.value = new Value(newValue);
		}

		@Override
		public void addChangeListener(ChangeListener listener) {
			// not implemented
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			Attribute attribute = (Attribute) o;
			// Two attributes are equal only if their name, type and value all match.
			return name().equals(attribute.name())
					&& type().equals(attribute.type())
					&& value.equals(attribute.value());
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

	/**
	 * Looks up the struct definition in MasterDatamart's definition on each call.
	 */
	protected static final class StructDefinitionInternal implements StructDefinition {
		private final String structName;

		public StructDefinitionInternal(String structName) {
			this.structName = structName;
		}

		@Override
		public String fullName() {
			return definition().fullName();
		}

		@Override
		public String name() {
			return definition().name();
		}

		@Override
		public List<AttributeDefinition> declaredAttributes() {
			return definition().declaredAttributes();
		}

		@Override
		public Optional<StructDefinition> parent() {
			return definition().parent();
		}

		@Override
		public List<StructDefinition> ancestors() {
			return definition().ancestors();
		}

		@Override
		public List<StructDefinition> descendants() {
			return definition().descendants();
		}

		@Override
		public Class<?> javaClass() {
			return definition().javaClass();
		}

		@Override
		public boolean equals(Object o) {
			// Defers to the other object's equals against the looked-up definition, so equality
			// follows that definition's own rules.
			if (o == null) return false;
			else if (o instanceof StructDefinition) return o.equals(definition());
			else return false;
		}

		@Override
		public int hashCode() {
			return definition().hashCode();
		}

		private StructDefinition definition() {
			// A name that MasterDatamart.definition does not hold makes every method of this class
			// throw IllegalStateException.
			return MasterDatamart.definition.struct(structName)
					.orElseThrow(() -> new IllegalStateException("Cannot find definition of " + structName + " in MasterDatamart"));
		}
	}

}
