/*
 * Builds a LocalTime for filter expressions from one constant argument: the word now gives the
 * current time in the zone stored under the context property zoneId, and any other text is parsed
 * as an ISO time.
 */
package io.mitenix.cosmos.wizard.box.functions;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.sqlpredicate.context.EvaluationContext;
import io.mitenix.alexandria.sqlpredicate.expressions.ConstantExpression;
import io.mitenix.alexandria.sqlpredicate.expressions.FunctionCallExpression;
import io.mitenix.alexandria.sqlpredicate.expressions.functions.FilterFunction;

import java.time.LocalTime;
import java.time.ZoneId;

public class TimeFunction implements FilterFunction {
	@Override
	public boolean isValid(FunctionCallExpression expr) {
		return expr.getNumArguments() == 1;
	}

	@Override
	public boolean returnsBoolean(FunctionCallExpression expr) {
		return false;
	}

	@Override
	public Object evaluate(FunctionCallExpression expr, EvaluationContext context) {
		try {
			String arg = ((ConstantExpression) expr.getArgument(0)).getValue().toString();
			// The word now is matched ignoring case, and text such as 14:30 parses to that time of
			// day.
			if (arg.equalsIgnoreCase("now"))
				return LocalTime.now((ZoneId) context.getProperty("zoneId"));
			else
				return LocalTime.parse(arg);
		} catch (Exception e) {
			// Non-constant arguments, a missing zone and unparseable text all end here and give
			// null.
			Logger.error(e);
			return null;
		}
	}
}
