// Stand-in for the alexandria framework's TrackedEvaluationContext: a context that records the variables a predicate reads.
package io.mitenix.alexandria.sqlpredicate.context;

public interface TrackedEvaluationContext extends EvaluationContext {
	void track(String variable);
}
