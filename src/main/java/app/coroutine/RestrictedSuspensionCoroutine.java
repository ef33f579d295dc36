package app.coroutine;

import o3.Continuation;
import o3.CoroutineContext;
import o3.EmptyCoroutineContext;

public abstract class RestrictedSuspensionCoroutine extends CoroutineFrame {
    public RestrictedSuspensionCoroutine(Continuation completion) {
        super(completion);
        // A null completion is accepted. Any completion whose context is not EmptyCoroutineContext
        // throws IllegalArgumentException.
        if (completion != null && completion.getContext() != EmptyCoroutineContext.INSTANCE) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
        }
    }

    @Override
    public final CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }
}
