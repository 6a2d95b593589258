/*
 * Reports the volatility of the latest trend state, as its enum name, from the analysis that
 * TimeSeriesFunction returns.
 */
package io.mitenix.cosmos.wizard.box.functions;

import io.mitenix.alexandria.sqlpredicate.context.EvaluationContext;
import io.mitenix.alexandria.sqlpredicate.expressions.FunctionCallExpression;
import io.mitenix.alexandria.sqlpredicate.expressions.functions.FilterFunction;

public class VolatilityFunction implements FilterFunction {
    @Override
    public boolean isValid(FunctionCallExpression expr) {
        return expr.getNumArguments() == 1;
    }

    @Override
    public boolean returnsBoolean(FunctionCallExpression expr) {
        return false;
    }

    @Override
    public Object evaluate(FunctionCallExpression expr, EvaluationContext context) throws Exception {
        TimeSeriesFunction.TimeSeriesAnalysis analysis = (TimeSeriesFunction.TimeSeriesAnalysis) expr.getArgument(0).evaluate(context);
        // A null analysis gives the Double NaN, while a present one gives the volatility name as a
        // String.
        if (analysis == null) return Double.NaN;
        return analysis.trend().volatility.name();
    }
}
