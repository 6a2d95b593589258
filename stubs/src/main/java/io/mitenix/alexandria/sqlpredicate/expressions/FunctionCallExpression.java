// Stand-in for the alexandria framework's FunctionCallExpression: a call to a registered FilterFunction inside a SQL predicate.
package io.mitenix.alexandria.sqlpredicate.expressions;

import io.mitenix.alexandria.sqlpredicate.context.EvaluationContext;
import io.mitenix.alexandria.sqlpredicate.expressions.functions.FilterFunction;

import java.util.List;

public class FunctionCallExpression implements Expression {
	private final FilterFunction function;
	private final List<Expression> arguments;

	public FunctionCallExpression(FilterFunction function, List<Expression> arguments) {
		this.function = function;
		this.arguments = List.copyOf(arguments);
	}

	public int getNumArguments() {
		return arguments.size();
	}

	public Expression getArgument(int index) {
		return arguments.get(index);
	}

	@Override
	public Object evaluate(EvaluationContext context) throws Exception {
		return function.evaluate(this, context);
	}
}
