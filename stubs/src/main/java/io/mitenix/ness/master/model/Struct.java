// Stand-in for the ness framework's Struct: a concept without identity, nested in an entity.
package io.mitenix.ness.master.model;

import io.mitenix.ness.master.reflection.StructDefinition;

public interface Struct extends Concept {

	@Override
	StructDefinition getDefinition();
}
