/*
 * Keeps the locals of TunnelManager.confirmConnected across suspension points, including the mutex
 * it holds, and re-enters that function when the coroutine resumes.
 */
package app.tunnel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class NetworkCheckContinuation extends ContinuationImpl {
    public kotlinx.coroutines.sync.Mutex continuation;
    public TunnelManager operations;
    public Object resumeValue;
    public int resumeState;
    public final TunnelManager owner;

    public NetworkCheckContinuation(TunnelManager tunnelManager, ContinuationImpl completion) {
        super(completion);
        this.owner = tunnelManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.resumeValue = obj;
        // Flags a resumption so the suspend function continues from its saved state.
        this.resumeState |= Integer.MIN_VALUE;
        // Passes this object to confirmConnected, so the check resumes from its saved state
        // instead of starting afresh.
        return this.owner.confirmConnected(this);
    }
}
