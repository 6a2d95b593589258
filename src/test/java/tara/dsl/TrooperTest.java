package tara.dsl;

import io.mitenix.cosmos.trooper.model.rules.OrderCategory;
import io.mitenix.tara.language.model.rules.Size;
import io.mitenix.tara.language.model.rules.variable.WordRule;
import io.mitenix.tara.language.semantics.Constraint;
import io.mitenix.tara.language.semantics.Context;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TrooperTest {
	private final Trooper trooper = new Trooper();

	@Test
	void operationHasSevenParametersInOrderAndFourFacets() {
		Context operation = trooper.definition("Operation");
		List<Constraint.Parameter> parameters = operation.constraints(Constraint.Parameter.class);
		// The names are compared as a list, so their declaration order is part of the check.
		assertEquals(List.of("name", "id", "observableId", "place", "created", "description", "author"), parameters.stream().map(Constraint::name).toList());
		// Positions are zero-based and contiguous, one per parameter.
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 6), parameters.stream().map(Constraint.Parameter::position).toList());
		assertEquals(List.of("Operation.Scheduled", "Operation.Started", "Operation.Finished", "Operation.Cancelled"),
				operation.constraints(Constraint.Facet.class).stream().map(Constraint::name).toList());
	}

	@Test
	void userRequiresExactlyOneInventory() {
		Constraint.Component inventory = trooper.definition("User").constraints(Constraint.Component.class).stream()
				.filter(c -> c.name().equals("User.Inventory")).findFirst().orElseThrow();
		// Assumes the size rule is the first rule of the inventory component.
		Size size = (Size) inventory.rules().get(0);
		assertTrue(size.accept(1));
		assertFalse(size.accept(0));
		assertFalse(size.accept(2));
	}

	@Test
	void scheduledWhenAcceptsOnlyItsWords() {
		// Assumes when is the first parameter of the facet.
		Constraint.Parameter when = trooper.definition("Operation.Scheduled").constraints(Constraint.Parameter.class).get(0);
		assertEquals("when", when.name());
		assertTrue(((WordRule) when.rule()).accept("TurnOn"));
		assertFalse(((WordRule) when.rule()).accept("Never"));
	}

	@Test
	void orderCategoryReadsSpanishAndWritesPortuguese() {
		// Parsing takes the Spanish word while the Portuguese label differs by one letter, so the
		// two languages are checked separately.
		assertEquals(OrderCategory.Corrective, OrderCategory.from("Correctivo"));
		assertEquals("Corretivo", OrderCategory.Corrective.label("pt"));
	}
}
