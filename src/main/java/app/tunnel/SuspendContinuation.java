/*
 * Stores the resume point and saved values for a suspending SessionManager.markConnected call.
 * When resumed, it keeps the result, sets the high bit of suspendLabel, and calls markConnected
 * again with itself, so that call continues from the saved label.
 */
package app.tunnel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendContinuation extends ContinuationImpl {
    public SessionManager savedState;
    public Document savedStep;
    public Object result;
    public int suspendLabel;
    public final SessionManager machine;

    public SuspendContinuation(SessionManager sessionManager, ContinuationImpl resourceHook) {
        super(resourceHook);
        this.machine = sessionManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Marks the continuation as resumed so the suspending call picks up its state
        this.suspendLabel |= Integer.MIN_VALUE;
        return this.machine.markConnected(null, this);
    }
}
