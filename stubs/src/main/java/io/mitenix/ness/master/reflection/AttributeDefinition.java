// Stand-in for the ness framework's AttributeDefinition: name and type of a concept attribute, with the element types of list attributes.
package io.mitenix.ness.master.reflection;

import java.util.List;
import java.util.Optional;

public interface AttributeDefinition {

	String name();

	Class<?> type();

	default List<ParameterDefinition> parameters() {
		return List.of();
	}

	interface ParameterDefinition {

		Optional<ConceptDefinition<?>> asConceptDefinition();

		Class<?> javaClass();
	}
}
