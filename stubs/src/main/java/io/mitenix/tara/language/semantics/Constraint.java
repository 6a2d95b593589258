// Stand-in for the tara framework's Constraint: a component, parameter or facet a definition allows.
package io.mitenix.tara.language.semantics;

import io.mitenix.tara.language.model.Primitive;
import io.mitenix.tara.language.model.Rule;
import io.mitenix.tara.language.model.Tag;
import io.mitenix.tara.language.model.rules.Size;

import java.util.Arrays;
import java.util.List;

public interface Constraint {
	String name();

	record Component(String name, List<Rule> rules, List<Tag> tags) implements Constraint {
	}

	/** type is null for a reference parameter, referencedType null for a primitive one. */
	record Parameter(String name, Primitive type, String referencedType, String facet, Size size, int position, String scope, Rule<?> rule, List<Tag> tags) implements Constraint {
	}

	record Facet(String name, boolean terminal, boolean required, List<String> with, List<String> without, List<Constraint> constraints) implements Constraint {
		public Facet has(Constraint... constraints) {
			this.constraints.addAll(Arrays.asList(constraints));
			return this;
		}
	}
}
