// Stand-in for the alexandria framework's EvaluationContext: where a predicate looks its names up.
package io.mitenix.alexandria.sqlpredicate.context;

@FunctionalInterface
public interface EvaluationContext {
	Object getProperty(String name);
}
