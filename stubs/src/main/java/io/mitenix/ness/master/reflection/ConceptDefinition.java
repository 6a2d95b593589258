// Stand-in for the ness framework's ConceptDefinition: the reflective description of an entity or struct type.
package io.mitenix.ness.master.reflection;

import java.util.List;
import java.util.Optional;

public interface ConceptDefinition<T extends ConceptDefinition<T>> {

	String fullName();

	List<AttributeDefinition> declaredAttributes();

	Optional<T> parent();

	List<T> descendants();

	Class<?> javaClass();

	String name();

	List<T> ancestors();

	/**
	 * Declared attributes first, then those inherited from the parent.
	 */
	default Optional<AttributeDefinition> attribute(String name) {
		Optional<AttributeDefinition> attribute = declaredAttributes().stream().filter(a -> a.name().equals(name)).findFirst();
		return attribute.isPresent() ? attribute : parent().flatMap(p -> p.attribute(name));
	}
}
