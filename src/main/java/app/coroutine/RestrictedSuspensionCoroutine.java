/*
 * Base frame for coroutines with restricted suspension, whose context is fixed to
 * EmptyCoroutineContext.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl;

public abstract class RestrictedSuspensionCoroutine extends RestrictedContinuationImpl {
    public RestrictedSuspensionCoroutine(Continuation completion) {
        super(completion);
        // A null completion is accepted; a completion whose context is not that exact empty
        // singleton (compared by identity) is rejected.
        if (completion != null && completion.getContext() != EmptyCoroutineContext.INSTANCE) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
        }
    }

    @Override
    public final CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }
}
