/*
 * Keeps the locals of TunnelManager.connectLanGateway across suspension points, such as the host,
 * port, deadline and helper object, and calls that function again when resumed.
 */
package app.tunnel;

import app.coroutine.ContinuationImpl;

public final class ListenContinuation extends ContinuationImpl {
    public long deadlineMillis;
    public r4.c_2 continuation;
    public Object host;
    public Object port;
    public Object resumeSignal;
    public int resumeState;
    public TunnelManager owner;
    public int resumeState2;
    public final TunnelManager owner2;

    public ListenContinuation(TunnelManager tunnelManager, ContinuationImpl completion) {
        super(completion);
        this.owner2 = tunnelManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Records the value the awaited step produced before the function is re-entered.
        this.resumeSignal = obj;
        // Flags a resumption so the suspend function continues from its saved state.
        this.resumeState2 |= Integer.MIN_VALUE;
        // Passes this object as the last argument, so connectLanGateway continues from the fields
        // saved here.
        return this.owner2.connectLanGateway(null, 0, false, this);
    }
}
