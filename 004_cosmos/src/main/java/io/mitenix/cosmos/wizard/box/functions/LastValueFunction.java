/*
 * Reads the most recent point of the series inside a TimeSeriesAnalysis, the record built by
 * TimeSeriesFunction, and can scale it as a percentage of the magnitude's maximum.
 */
package io.mitenix.cosmos.wizard.box.functions;

import io.mitenix.alexandria.sqlpredicate.context.EvaluationContext;
import io.mitenix.alexandria.sqlpredicate.expressions.FunctionCallExpression;
import io.mitenix.alexandria.sqlpredicate.expressions.functions.FilterFunction;

public class LastValueFunction implements FilterFunction {
    @Override
    public boolean isValid(FunctionCallExpression expr) {
        // Takes one or two arguments: the analysis, plus an optional mode.
        return expr.getNumArguments() >= 1 && expr.getNumArguments() < 3;
    }

    @Override
    public boolean returnsBoolean(FunctionCallExpression expr) {
        return false;
    }

    @Override
    public Object evaluate(FunctionCallExpression expr, EvaluationContext context) throws Exception {
        TimeSeriesFunction.TimeSeriesAnalysis analysis = (TimeSeriesFunction.TimeSeriesAnalysis) expr.getArgument(0).evaluate(context);
        if (analysis == null) return null;
        double value = analysis.timeSeries().last().value();
        // Only a second argument equal to percentage, ignoring case, switches the mode; any other
        // text returns the raw value.
        if (expr.getNumArguments() == 2 && expr.getArgument(1).evaluate(context).toString().equalsIgnoreCase("percentage")) {
            double max = analysis.magnitude().max();
            // With a last value of 30 and a max of 120 this returns 25.0, and a NaN max falls back
            // to the raw value.
            if (!Double.isNaN(max)) return value / max * 100;
        }
        return value;
    }
}
