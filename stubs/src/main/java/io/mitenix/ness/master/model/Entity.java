// Stand-in for the ness framework's Entity: a concept with an id that can be enabled or disabled.
package io.mitenix.ness.master.model;

import io.mitenix.ness.master.reflection.EntityDefinition;

public interface Entity extends Concept {

	String id();

	boolean enabled();

	@Override
	EntityDefinition getDefinition();
}
