package app.tunnel;

import app.coroutine.ContinuationImpl;

/**
 * Saved state for resuming TunnelManager.disconnect, which takes only this continuation. The state
 * and scope fields hold locals across suspensions.
 */
public final class ProbeContinuation2 extends ContinuationImpl {
    public y3.r_2 state;
    public y3.o_2 scope;
    public r4.c_2 continuation;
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
        return this.owner.disconnect(this);
    }
}
