/*
 * Keeps the locals of TunnelManager.disconnect across suspension points, including a shared object
 * reference, a shared boolean and a held mutex, and calls disconnect again when resumed.
 */
package app.tunnel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ProbeContinuation2 extends ContinuationImpl {
    /**
     * Ref holders let a value changed inside a nested block still be seen by the resumed function.
     */
    public kotlin.jvm.internal.Ref.ObjectRef state;
    public kotlin.jvm.internal.Ref.BooleanRef scope;
    public kotlinx.coroutines.sync.Mutex continuation;
    public Object resumeValue;
    public TunnelManager operations;
    public int resumeState;
    public final TunnelManager owner;

    public ProbeContinuation2(TunnelManager tunnelManager, ContinuationImpl completion) {
        super(completion);
        this.owner = tunnelManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.resumeValue = obj;
        // Flags a resumption so the suspend function continues from its saved state.
        this.resumeState |= Integer.MIN_VALUE;
        // Re-enters disconnect with this object, so the teardown continues from its saved step.
        return this.owner.disconnect(this);
    }
}
