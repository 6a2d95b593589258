// Stand-in for the ness framework's EntityDefinition: the reflective description of an entity type.
package io.mitenix.ness.master.reflection;

public interface EntityDefinition extends ConceptDefinition<EntityDefinition> {

	boolean isAbstract();
}
