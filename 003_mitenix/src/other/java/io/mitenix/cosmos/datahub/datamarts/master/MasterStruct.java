/*
 * Holds a struct's attributes in an insertion-ordered map keyed by name and reports them through
 * the Struct interface of its MasterDatamart. Subclasses seed the map through
 * initDeclaredAttributes, which the constructor calls. Attributes can later be added or have their
 * values replaced, and adding a name the definition lacks also appends a String-typed entry to the
 * definition's declared attribute list. Equality and hash code depend only on the attribute map,
 * and change listeners are ignored. StructDefinitionInternal resolves its definition by name from
 * MasterDatamart.definition on every call.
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
        // initDeclaredAttributes runs from this constructor, so an override executes before the
        // subclass's own fields are assigned and must not rely on them.
        attributes = createAllAttributes();
    }

    @Override
    public Attribute attribute(String name) {
        return attributes.get(name);
    }

    @Override
    public List<Concept.Attribute> attributes() {
        // A fresh list is built on each call, so callers can change it without affecting the map.
        return new ArrayList<>(attributes.values());
    }

    @Override
    public MasterDatamart datamart() {
        return datamart;
    }

    /**
     * The attribute is stored first, replacing any with the same name, and a definition is
     * appended only when none with that name exists. The appended definition always reports String
     * as its type, whatever the value is. It is added to the list returned by declaredAttributes,
     * so that list must be modifiable.
     */
    synchronized void addAttribute(String name, Object value) {
        attributes.put(name, new Attribute(name, value));
        final List<AttributeDefinition> attributeDefinitions = getDefinition().declaredAttributes();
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

    /**
     * When the name exists, the same Attribute object is kept and only its Value is swapped;
     * otherwise addAttribute both stores the attribute and registers its definition.
     */
    synchronized void updateAttribute(String name, Object newValue) {
        Attribute attribute = attribute(name);
        if (attribute == null)
            addAttribute(name, newValue);
        else
            attribute.setValue(newValue);
    }

    @Override
    public void addChangeListener(Concept.ChangeListener listener) {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        MasterStruct other = (MasterStruct) o;
        // Two structs of the same class are equal when their maps hold equal attributes under the
        // same names; map equality ignores insertion order.
        return attributes.equals(other.attributes);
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
        Map<String, Attribute> attributes = new LinkedHashMap<>(2 + declaredAttribs.size());
        // A later declared attribute with a repeated name overwrites the earlier one but keeps the
        // earlier one's position.
        declaredAttribs.forEach(attr -> attributes.put(attr.name(), attr));

        return attributes;
    }

    public final class Attribute implements Concept.Attribute {

        private final String name;
        private Value value;

        public Attribute(String name, Object initialValue) {
            this.name = name;
            value = new Value(initialValue);
        }

        @Override
        public AttributeDefinition getDefinition() {
            // The definition is looked up by name on each call; get throws NoSuchElementException
            // when the struct definition has no attribute of that name.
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

        /**
         * Replaced with a new Value rather than mutated; being private, it is changed only through
         * the enclosing struct's updateAttribute.
         */
        private void setValue(Object newValue) {
            value = new Value(newValue);
        }

        @Override
        public void addChangeListener(ChangeListener listener) {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            @SuppressWarnings("UnnecessaryLocalVariable")
            Attribute other = (Attribute) o;
            // The owning struct is not compared, so equal attributes belonging to different
            // structs compare equal.
            return name().equals(other.name())
                    && type().equals(other.type())
                    && value.equals(other.value());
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
     * Wraps only a struct name and forwards every StructDefinition call to the definition that
     * MasterDatamart.definition holds for it at that moment. Each call throws
     * IllegalStateException if the name cannot be found.
     */
    public static final class StructDefinitionInternal implements StructDefinition {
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
            if (o == null)
                return false;
            // Any StructDefinition, including another wrapper, is asked whether it equals the
            // resolved definition; every other object is unequal.
            if (o instanceof StructDefinition)
                return o.equals(definition());

            return false;
        }

        @Override
        public int hashCode() {
            return definition().hashCode();
        }

        private StructDefinition definition() {
            return MasterDatamart.definition.struct(structName).orElseThrow(() -> new IllegalStateException("Cannot find definition of " + structName + " in MasterDatamart"));
        }
    }
}
