/*
 * Keeps the locals of TunnelManager.connectLoadBalanceGateway across suspension points, such as
 * the attempt count, deadline, host, config and connection state, and re-enters that function on
 * resumption.
 */
package app.tunnel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConnectWithRetryContinuation extends ContinuationImpl {
    public int attempt;
    public long deadlineMillis;
    public Object host;
    public ConnectionState state;
    public kotlinx.coroutines.sync.Mutex continuation;
    public TunnelManager operations;
    public Object resumeValue;
    public int resumeState;
    public final TunnelManager owner;
    public Object config;

    public ConnectWithRetryContinuation(TunnelManager tunnelManager, ContinuationImpl completion) {
        super(completion);
        this.owner = tunnelManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Stores the completed value of the awaited call for the resumed function to read.
        this.resumeValue = obj;
        // Flags a resumption so the suspend function continues from its saved state.
        this.resumeState |= Integer.MIN_VALUE;
        // Hands this object back, so the call picks up from the saved attempt and deadline values
        // instead of resetting them.
        return this.owner.connectLoadBalanceGateway(null, 0, null, false, this);
    }
}
