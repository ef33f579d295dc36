/*
 * Suspend lambda that takes a flow collector, a throwable and a continuation, and always finishes
 * with Unit.
 */
package app;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

import kotlin.jvm.functions.Function3;

import app.ui.binding.ResultUtils;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlin.Unit;

public final class ErrorHandlerSuspend extends SuspendLambda implements Function3<Object, Object, Object, Object> {
    public ErrorHandlerSuspend(int arity, Continuation continuation) {
        super(arity, continuation);
    }

    /**
     * Builds a fresh instance bound to the given continuation and runs its body at once with Unit.
     * The collector and throwable are only cast, so an argument of the wrong type throws
     * ClassCastException.
     */
    @Override
    public final Object invoke(Object first, Object second, Object third) {
        FlowCollector collector = (FlowCollector) first;
        Throwable error = (Throwable) second;
        Continuation continuation = (Continuation) third;
        ErrorHandlerSuspend handler = new ErrorHandlerSuspend(3, continuation);
        Unit unit = Unit.INSTANCE;
        handler.invokeSuspend(unit);
        return unit;
    }

    /**
     * Passes the resumed result to ResultUtils.throwOnFailure, then returns Unit.
     */
    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultUtils.throwOnFailure(result);
        return Unit.INSTANCE;
    }
}
