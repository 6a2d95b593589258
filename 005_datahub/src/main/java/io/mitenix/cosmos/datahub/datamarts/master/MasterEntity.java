package io.mitenix.cosmos.datahub.datamarts.master;

import io.mitenix.ness.master.model.Concept;
import io.mitenix.ness.master.model.Entity;
import io.mitenix.ness.master.reflection.AttributeDefinition;
import io.mitenix.ness.master.reflection.EntityDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Base of the master entities, the entity counterpart of MasterStruct: every entity holds its id
 * and enabled flag as its first attributes, followed by those its subclass declares.
 */
public abstract class MasterEntity implements Entity {

	private final String id;
	private final MasterDatamart datamart;
	private final Map<String, Attribute> attributes;

	public MasterEntity(String id, MasterDatamart datamart) {
		this.id = id;
		this.datamart = datamart;
		// Calls the overridable initDeclaredAttributes from the constructor, before any subclass
		// field is set, so overrides must not read their own fields.
		this.attributes = createAllAttributes();
	}

	@Override
	public String id() {
		return id;
	}

	/**
	 * Mounters store the flag as the text of the message value, so both "true" and true count.
	 */
	@Override
	public boolean enabled() {
		return Boolean.parseBoolean(String.valueOf(attribute("enabled").value().get()));
	}

	@Override
	public Attribute attribute(String name) {
		return attributes.get(name);
	}

	@SuppressWarnings("unchecked")
	public List<Concept.Attribute> attributes() {
		// A copy: changing the returned list does not add or remove the entity's attributes.
		return new ArrayList(attributes.values());
	}

	@Override
	public MasterDatamart datamart() {
		return datamart;
	}

	@Override
	public abstract EntityDefinition getDefinition();

	/**
	 * Lock order is the entity first, then its definition's attribute list. Any other path that
	 * takes both locks must take them in this order.
	 */
	synchronized void addAttribute(String name, Object value) {
		attributes.put(name, new Attribute(name, value));
		// The definition is shared by every entity of the type, so locking its list keeps two
		// entities from declaring the same name twice.
		List<AttributeDefinition> attributeDefinitions = getDefinition().declaredAttributes();
		synchronized (attributeDefinitions) {
			// As in MasterStruct, an attribute unknown to the definition is declared there once, as a String.
			if (attributeDefinitions.stream().anyMatch(a -> a.name().equals(name))) return;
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
	 * An unknown name is added, and declared in the definition, instead of being rejected.
	 */
	synchronized void updateAttribute(String name, Object newValue) {
		Attribute attribute = attribute(name);
		if (attribute == null) addAttribute(name, newValue);
		else attribute.setValue(newValue);
	}

	/**
	 * Listeners are ignored: this entity never reports changes.
	 */
	public void addChangeListener(Concept.ChangeListener listener) {
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Equality depends on class and id only, so two copies with different attribute values are
		// equal.
		return id.equals(((MasterEntity) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	/**
	 * The id, which is also the text the entity getters translate when they render an entity.
	 */
	@Override
	public String toString() {
		return id;
	}

	/**
	 * Overrides should extend this list so that id and enabled stay first. enabled starts as true.
	 */
	protected Collection<Attribute> initDeclaredAttributes() {
		Collection<Attribute> attributes = new ArrayList<>();
		attributes.add(new Attribute("id", id));
		attributes.add(new Attribute("enabled", true));
		return attributes;
	}

	private Map<String, Attribute> createAllAttributes() {
		Collection<Attribute> declaredAttribs = initDeclaredAttributes();
		// LinkedHashMap keeps declaration order. A repeated name keeps its first position but
		// takes the last value.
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

		public AttributeDefinition getDefinition() {
			// Optional.get throws NoSuchElementException when the definition has no attribute of
			// this name.
			return MasterEntity.this.getDefinition().attribute(name).get();
		}

		@Override
		public String name() {
			return name;
		}

		@Override
		public Value value() {
			return value;
		}

		/**
		 * Replaces the Value instead of changing it, so a Value read earlier keeps the old
		 * content.
		 */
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
			return name().equals(attribute.name()) && value.equals(attribute.value());
		}

		@Override
		public int hashCode() {
			return Objects.hash(name(), value());
		}

		@Override
		public String toString() {
			return type().getSimpleName() + " " + name() + " = " + value();
		}
	}

	/**
	 * Resolves the definition by name on every call, so the wrapper can be built before
	 * MasterDatamart.definition holds the entity. Each call throws IllegalStateException while the
	 * name is unknown.
	 */
	protected static final class EntityDefinitionInternal implements EntityDefinition {

		private final String entityName;

		public EntityDefinitionInternal(String entityName) {
			this.entityName = entityName;
		}

		public String fullName() {
			return definition().fullName();
		}

		public String name() {
			return definition().name();
		}

		public boolean isAbstract() {
			return definition().isAbstract();
		}

		public List<AttributeDefinition> declaredAttributes() {
			return definition().declaredAttributes();
		}

		public Optional<EntityDefinition> parent() {
			return definition().parent();
		}

		public List<EntityDefinition> ancestors() {
			return definition().ancestors();
		}

		public List<EntityDefinition> descendants() {
			return definition().descendants();
		}

		public Class<?> javaClass() {
			return definition().javaClass();
		}

		/**
		 * Equal to the resolved definition and hashed like it, so the wrapper finds the entity maps
		 * MasterDatamart.Entities keys by the real definitions.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof EntityDefinition && o.equals(definition());
		}

		@Override
		public int hashCode() {
			return definition().hashCode();
		}

		@Override
		public String toString() {
			return entityName;
		}

		private EntityDefinition definition() {
			return MasterDatamart.definition.entity(entityName).orElseThrow(() -> new IllegalStateException("Cannot find definition of " + entityName + " in " + MasterDatamart.class.getSimpleName()));
		}
	}
}
