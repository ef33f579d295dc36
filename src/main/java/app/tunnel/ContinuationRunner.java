/*
 * Carries the suspended state of TunnelSharer.refreshSharing. The fields keep values across a
 * suspension. Resuming stores the result, sets the top bit of stateBits and calls refreshSharing
 * again with this object.
 */
package app.tunnel;

import app.connection.ConnectionHandle;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ContinuationRunner extends ContinuationImpl {
    public TunnelSharer sharer;
    public TunnelState state;
    public ConnectionHandle handle;
    public Object result;
    public int stateBits;
    public final TunnelSharer owner;

    public ContinuationRunner(TunnelSharer owner, Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.stateBits |= Integer.MIN_VALUE;
        return TunnelSharer.refreshSharing(this.owner, null, this);
    }
}
