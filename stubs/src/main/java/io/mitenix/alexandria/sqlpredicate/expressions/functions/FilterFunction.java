// Stand-in for the alexandria framework's FilterFunction: a named function callable from SQL predicates.
package io.mitenix.alexandria.sqlpredicate.expressions.functions;

import io.mitenix.alexandria.sqlpredicate.context.EvaluationContext;
import io.mitenix.alexandria.sqlpredicate.expressions.FunctionCallExpression;

public interface FilterFunction {
	boolean isValid(FunctionCallExpression expression);

	boolean returnsBoolean(FunctionCallExpression expression);

	Object evaluate(FunctionCallExpression expression, EvaluationContext context) throws Exception;
}
