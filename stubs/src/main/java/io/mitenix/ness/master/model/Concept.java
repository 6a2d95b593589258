// Stand-in for the ness framework's Concept: an entity or struct of a datamart, read through named attributes.
package io.mitenix.ness.master.model;

import io.mitenix.ness.master.Datamart;
import io.mitenix.ness.master.reflection.AttributeDefinition;
import io.mitenix.ness.master.reflection.ConceptDefinition;

import java.util.List;
import java.util.Objects;

public interface Concept {

	Datamart datamart();

	Attribute attribute(String name);

	List<Attribute> attributes();

	void addChangeListener(ChangeListener listener);

	ConceptDefinition<?> getDefinition();

	interface ChangeListener {
	}

	interface Attribute {

		String name();

		Value value();

		AttributeDefinition getDefinition();

		void addChangeListener(ChangeListener listener);

		default Class<?> type() {
			return getDefinition().type();
		}

		interface ChangeListener {
		}

		class Value {
			private final Object value;

			public Value(Object value) {
				this.value = value;
			}

			public Object get() {
				return value;
			}

			@SuppressWarnings("unchecked")
			public <T> T as() {
				return (T) value;
			}

			public <T> T as(Class<T> type) {
				return type.cast(value);
			}

			@Override
			public boolean equals(Object o) {
				return o instanceof Value && Objects.equals(value, ((Value) o).value);
			}

			@Override
			public int hashCode() {
				return Objects.hashCode(value);
			}

			@Override
			public String toString() {
				return String.valueOf(value);
			}
		}
	}
}
