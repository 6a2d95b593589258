// Stand-in for a tara language host (the README's example): loads the Trooper definition, prints Operation and checks values against its rules.
package io.mitenix.tara;

import io.mitenix.cosmos.trooper.model.rules.OrderCategory;
import io.mitenix.tara.language.model.rules.Size;
import io.mitenix.tara.language.model.rules.variable.WordRule;
import io.mitenix.tara.language.semantics.Constraint;
import io.mitenix.tara.language.semantics.Context;
import tara.dsl.Trooper;

public class Example {
	public static void main(String[] args) {
		Trooper trooper = new Trooper();
		Context operation = trooper.definition("Operation");
		System.out.println(trooper.languageName() + " " + operation.doc().javaName() + " " + operation.types());
		for (Constraint.Parameter p : operation.constraints(Constraint.Parameter.class))
			System.out.println("  parameter " + p.position() + " " + p.name() + " " + p.type() + " " + p.size() + (p.rule() == null ? "" : " " + p.rule()));
		for (Constraint.Facet f : operation.constraints(Constraint.Facet.class))
			System.out.println("  facet " + f.name() + " " + f.constraints().stream().map(Constraint::name).toList());
		Size inventory = (Size) trooper.definition("User").constraints(Constraint.Component.class).get(0).rules().get(0);
		System.out.println("User.Inventory " + inventory + ": 1 -> " + inventory.accept(1) + ", 2 -> " + inventory.accept(2));
		WordRule when = (WordRule) trooper.definition("Operation.Scheduled").constraints(Constraint.Parameter.class).get(0).rule();
		System.out.println("Operation.Scheduled.when " + when + ": TurnOn -> " + when.accept("TurnOn") + ", Never -> " + when.accept("Never"));
		OrderCategory category = OrderCategory.from("Correctivo");
		System.out.println("OrderCategory.from(\"Correctivo\") = " + category + ", label(\"pt\") = " + category.label("pt"));
	}
}
