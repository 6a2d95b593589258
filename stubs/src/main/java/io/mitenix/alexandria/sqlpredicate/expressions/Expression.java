// Stand-in for the alexandria framework's Expression: a node of a parsed SQL predicate.
package io.mitenix.alexandria.sqlpredicate.expressions;

import io.mitenix.alexandria.sqlpredicate.context.EvaluationContext;

public interface Expression {
	Object evaluate(EvaluationContext context) throws Exception;
}
