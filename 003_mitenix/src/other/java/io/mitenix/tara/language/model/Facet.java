/*
 * Declares a facet's type, full type, parameters and Mogram container; the default container
 * setter does nothing.
 */
package io.mitenix.tara.language.model;

import java.util.List;

public interface Facet extends Element {

	String type();

	void fullType(String type);

	String fullType();

	List<Parameter> parameters();

	Mogram container();

	default void container(Mogram mogram) {

	}

}
