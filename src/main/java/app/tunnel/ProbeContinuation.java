/*
 * Keeps the locals of TunnelManager.connectWithConfig across suspension points, such as a retried
 * flag, a deadline, the host and a mutex, and re-enters that function on resumption.
 */
package app.tunnel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ProbeContinuation extends ContinuationImpl {
    public boolean retried;
    public long deadlineMillis;
    public kotlinx.coroutines.sync.Mutex continuation;
    public Object resumeValue;
    public Object resumeSignal;
    public Object host;
    public Object stepOperations;
    public int resumeState;
    public final TunnelManager owner;

    public ProbeContinuation(TunnelManager tunnelManager, ContinuationImpl completion) {
        super(completion);
        this.owner = tunnelManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // This field receives the completed value here, while resumeValue remains one of the saved
        // locals.
        this.resumeSignal = obj;
        // Flags a resumption so the suspend function continues from its saved state.
        this.resumeState |= Integer.MIN_VALUE;
        // Passes this object back, so connectWithConfig continues with the retried flag and
        // deadline stored here.
        return this.owner.connectWithConfig(null, false, this);
    }
}
