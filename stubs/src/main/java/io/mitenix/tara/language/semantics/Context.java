// Stand-in for the tara framework's definition context: the types, constraints, assumptions and doc of one definition.
package io.mitenix.tara.language.semantics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Context {
	private final List<String> types;
	private final List<Constraint> constraints = new ArrayList<>();
	private final List<Assumption> assumptions = new ArrayList<>();
	private Doc doc;

	public Context(String... types) {
		this.types = List.of(types);
	}

	public Context has(Constraint... constraints) {
		this.constraints.addAll(Arrays.asList(constraints));
		return this;
	}

	public Context assume(Assumption... assumptions) {
		this.assumptions.addAll(Arrays.asList(assumptions));
		return this;
	}

	public Context doc(String javaName, String file, int line, String text) {
		this.doc = new Doc(javaName, file, line, text);
		return this;
	}

	public List<String> types() {
		return types;
	}

	/** The constraints of one kind (Component, Parameter or Facet), in declaration order. */
	public <T extends Constraint> List<T> constraints(Class<T> kind) {
		return constraints.stream().filter(kind::isInstance).map(kind::cast).toList();
	}

	public Doc doc() {
		return doc;
	}

	public record Doc(String javaName, String file, int line, String text) {
	}
}
