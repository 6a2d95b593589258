// Stand-in for the alexandria framework's ConstantExpression: a literal of a SQL predicate (strings without their quotes).
package io.mitenix.alexandria.sqlpredicate.expressions;

import io.mitenix.alexandria.sqlpredicate.context.EvaluationContext;

public class ConstantExpression implements Expression {
	private final Object value;

	public ConstantExpression(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public Object evaluate(EvaluationContext context) {
		return value;
	}
}
