package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Intrinsics;

/**
 * The frame the decompiled suspend functions extend: the standard library's ContinuationImpl, which
 * also intercepts and releases the continuation.
 */
public abstract class CoroutineImpl extends ContinuationImpl {
    public final CoroutineContext context;

    public CoroutineImpl(Continuation completion, CoroutineContext context) {
        super(completion);
        this.context = context;
    }

    @Override
    public CoroutineContext getContext() {
        CoroutineContext current = this.context;
        // Throws when the context is null, which happens when the one-argument constructor
        // received a null completion.
        Intrinsics.checkNotNull(current);
        return current;
    }

    public CoroutineImpl(Continuation completion) {
        this(completion, completion != null ? completion.getContext() : null);
    }
}
