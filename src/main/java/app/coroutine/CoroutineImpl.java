package app.coroutine;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import o3.Continuation;
import o3.CoroutineContext;
import y3.Intrinsics;

public abstract class CoroutineImpl extends CoroutineFrame {
    public final CoroutineContext context;
    public transient Continuation intercepted;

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

    @Override
    public void releaseIntercepted() {
        Continuation pending = this.intercepted;
        // Nothing is released when nothing was intercepted or the intercepted continuation is this
        // frame itself.
        if (pending != null && pending != this) {
            o3.g_2 interceptor = this.getContext().get(o3.e_2.b);
            Intrinsics.checkNotNull(interceptor);
            o4.f_2 dispatched = (o4.f_2) pending;
            AtomicReferenceFieldUpdater updater;
            // This spins with no pause or timeout. Another thread must change the field away from
            // o4.a_2.c, or this never returns.
            do {
                updater = o4.f_2.n;
            } while (updater.get(dispatched) == o4.a_2.c);

            Object state = updater.get(dispatched);
            j4.h_2 child;
            if (state instanceof j4.h_2) {
                child = (j4.h_2) state;
            } else {
                child = null;
            }

            if (child != null) {
                child.p();
            }
        }

        // Set whether or not anything was released.
        this.intercepted = Sentinel.NONE;
    }

    public CoroutineImpl(Continuation completion) {
        this(completion, completion != null ? completion.getContext() : null);
    }
}
