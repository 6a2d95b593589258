/*
 * Returns the name of the state that the reel in the evaluation context holds for a given signal,
 * so filters can compare it as text.
 */
package io.mitenix.cosmos.wizard.box.functions;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.sqlpredicate.context.EvaluationContext;
import io.mitenix.alexandria.sqlpredicate.expressions.ConstantExpression;
import io.mitenix.alexandria.sqlpredicate.expressions.FunctionCallExpression;
import io.mitenix.alexandria.sqlpredicate.expressions.functions.FilterFunction;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;

public class StateFunction implements FilterFunction {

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
            // The signal must be a literal constant, because any other expression type fails this
            // cast and is logged below.
            String signal = ((ConstantExpression) expr.getArgument(0)).getValue().toString();
            MasterDatamart.ReelNode reel = (MasterDatamart.ReelNode) context.getProperty("reel");
            // The reel comes from the context property reel, and without one there is no state to
            // report.
            if (reel == null) return null;
            return reel.stateOf(signal).name();
        } catch (Exception e) {
            // Cast failures and errors from stateOf, including a null state reaching name(), are
            // logged and turned into null.
            Logger.error(e);
            return null;
        }
    }
}
