// Stand-in for the ness framework's DatamartDefinition: the reflective description of a datamart, its entity and struct types.
package io.mitenix.ness.master.reflection;

import io.mitenix.ness.master.Datamart;

import java.util.AbstractList;
import java.util.List;
import java.util.Optional;

public interface DatamartDefinition {

	String name();

	Datamart.Scale scale();

	Query<EntityDefinition> entities();

	Query<StructDefinition> structs();

	Optional<EntityDefinition> entity(String name);

	Optional<StructDefinition> struct(String name);

	/**
	 * Read-only list of definitions.
	 */
	class Query<T extends ConceptDefinition<T>> extends AbstractList<T> {
		private final List<T> definitions;

		public Query(List<T> definitions) {
			this.definitions = List.copyOf(definitions);
		}

		@Override
		public T get(int index) {
			return definitions.get(index);
		}

		@Override
		public int size() {
			return definitions.size();
		}
	}
}
