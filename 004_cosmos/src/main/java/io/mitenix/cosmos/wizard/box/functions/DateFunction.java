/*
 * Builds a LocalDate for filter expressions: with no argument it is today's date in the zone
 * stored under the context property zoneId, and with one constant argument it is that text parsed
 * as an ISO yyyy-MM-dd date.
 */
package io.mitenix.cosmos.wizard.box.functions;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.sqlpredicate.context.EvaluationContext;
import io.mitenix.alexandria.sqlpredicate.expressions.ConstantExpression;
import io.mitenix.alexandria.sqlpredicate.expressions.FunctionCallExpression;
import io.mitenix.alexandria.sqlpredicate.expressions.functions.FilterFunction;

import java.time.LocalDate;
import java.time.ZoneId;

public class DateFunction implements FilterFunction {
	@Override
	public boolean isValid(FunctionCallExpression expr) {
		// Zero or one argument is accepted, and evaluate picks its branch by the same count.
		return expr.getNumArguments() <= 1;
	}

	@Override
	public boolean returnsBoolean(FunctionCallExpression expr) {
		return false;
	}

	@Override
	public Object evaluate(FunctionCallExpression expr, EvaluationContext context) {
		try {
			if (expr.getNumArguments() == 0) {
				return LocalDate.now((ZoneId) context.getProperty("zoneId"));
			} else {
				return LocalDate.parse(((ConstantExpression) expr.getArgument(0)).getValue().toString());
			}
		} catch (Exception e) {
			// A missing zoneId, a non-constant argument or unparseable text all end here, so
			// callers get null instead of an exception.
			Logger.error(e);
			return null;
		}
	}
}
