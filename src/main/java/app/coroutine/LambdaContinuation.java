package app.coroutine;

import o3.Continuation;
import y3.FunctionBase;
import y3.Intrinsics;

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
        // Only a frame without a completion is shown in lambda form. Frames bound to a caller use
        // the inherited text.
        if (completion == null) {
            y3.t_2.a.getClass();
            String renderLambdaToString = y3.u_2.a(this);
            Intrinsics.checkNotNullExpressionValue(renderLambdaToString, "renderLambdaToString(...)");
            return renderLambdaToString;
        }
        return super.toString();
    }
}
