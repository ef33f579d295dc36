/*
 * Base for suspend lambdas: a CoroutineImpl frame that also reports a fixed arity through
 * FunctionBase.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public abstract class LambdaContinuation extends CoroutineImpl implements FunctionBase {
    public final int arity;

    public LambdaContinuation(int arity, Continuation completion) {
        super(completion);
        this.arity = arity;
    }

    @Override
    public final int getArity() {
        return this.arity;
    }

    @Override
    public final String toString() {
        // With no completion the object is the lambda itself, not a running call, so it prints
        // like a Kotlin lambda through Reflection; a running frame keeps the inherited text.
        if (getCompletion() == null) {
            String renderLambdaToString = Reflection.renderLambdaToString(this);
            Intrinsics.checkNotNullExpressionValue(renderLambdaToString, "renderLambdaToString(...)");
            return renderLambdaToString;
        }
        return super.toString();
    }
}
