/*
 * Keeps the locals of TunnelManager.connectToHost across suspension points, including the address
 * and the mutex it holds, and re-enters that function when the coroutine resumes.
 */
package app.tunnel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConnectContinuation extends ContinuationImpl {
    public kotlinx.coroutines.sync.Mutex continuation;
    public TunnelManager operations;
    public Object resumeValue;
    public int resumeState;
    public final TunnelManager owner;
    public String address;

    public ConnectContinuation(TunnelManager tunnelManager, ContinuationImpl completion) {
        super(completion);
        this.owner = tunnelManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Saves the value the awaited call completed with, so the re-entered function can read it.
        this.resumeValue = obj;
        // Flags a resumption so the suspend function continues from its saved state.
        this.resumeState |= Integer.MIN_VALUE;
        // Passes this object back in, so connectToHost continues from the state recorded in these
        // fields rather than starting over.
        return this.owner.connectToHost(null, this);
    }
}
