/*
 * Tests whether a value lies between two bounds, inclusive at both ends, inside filter
 * expressions.
 */
package io.mitenix.cosmos.wizard.box.functions;

import io.mitenix.alexandria.sqlpredicate.context.EvaluationContext;
import io.mitenix.alexandria.sqlpredicate.expressions.FunctionCallExpression;
import io.mitenix.alexandria.sqlpredicate.expressions.functions.FilterFunction;

public class InRangeFunction implements FilterFunction {

    @Override
    public boolean isValid(FunctionCallExpression expr) {
        return expr.getNumArguments() == 3;
    }

    @Override
    public boolean returnsBoolean(FunctionCallExpression expr) {
        return true;
    }

    @Override
    public Object evaluate(FunctionCallExpression expr, EvaluationContext context) throws Exception {

        // Arguments are ordered as lower bound, upper bound, then the value being tested.
        Comparable<Object> left = (Comparable<Object>) expr.getArgument(0).evaluate(context);
        Comparable<Object> right = (Comparable<Object>) expr.getArgument(1).evaluate(context);
        Comparable<Object> value = (Comparable<Object>) expr.getArgument(2).evaluate(context);
        // All three results must have exactly the same class, so an Integer bound against a Long
        // value gives false rather than a comparison.
        if (left.getClass().equals(right.getClass()) && right.getClass().equals(value.getClass())) {
            int lBound = value.compareTo(left);
            int rBound = value.compareTo(right);
            // For bounds 1 and 5 with value 5, compareTo gives a positive number and zero, so the
            // result is true.
            return lBound >= 0 && rBound <= 0;
        } else return false;
    }
}
