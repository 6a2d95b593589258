// Stand-in for the tara framework's RuleFactory: builds the constraints and assumptions of a language definition.
package io.mitenix.tara.language.semantics.constraints;

import io.mitenix.tara.language.model.Primitive;
import io.mitenix.tara.language.model.Rule;
import io.mitenix.tara.language.model.Tag;
import io.mitenix.tara.language.model.rules.Size;
import io.mitenix.tara.language.semantics.Assumption;
import io.mitenix.tara.language.semantics.Constraint;

import java.util.ArrayList;
import java.util.List;

public final class RuleFactory {
	private RuleFactory() {
	}

	public static Constraint component(String name, List<Rule> rules, Tag... tags) {
		return new Constraint.Component(name, rules, List.of(tags));
	}

	public static Constraint parameter(String name, Primitive type, String facet, Size size, int position, String scope, Rule<?> rule, Tag... tags) {
		return new Constraint.Parameter(name, type, null, facet, size, position, scope, rule, List.of(tags));
	}

	public static Constraint parameter(String name, String referencedType, String facet, Size size, int position, String scope, Rule<?> rule, Tag... tags) {
		return new Constraint.Parameter(name, null, referencedType, facet, size, position, scope, rule, List.of(tags));
	}

	public static Constraint.Facet facet(String name, boolean terminal, boolean required, String[] with, String[] without) {
		return new Constraint.Facet(name, terminal, required, List.of(with), List.of(without), new ArrayList<>());
	}

	public static Assumption stashNodeName(String name) {
		return new Assumption.StashNodeName(name);
	}

	public static Assumption isInstance() {
		return new Assumption.Instance();
	}

	public static Assumption isTerminal() {
		return new Assumption.Terminal();
	}
}
