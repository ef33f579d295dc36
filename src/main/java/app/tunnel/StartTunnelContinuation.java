/*
 * Keeps the locals of LoadBalancer2.startBalancing across suspension points, such as the group,
 * config, label and the primary and fallback sessions, and re-enters that function on resumption.
 */
package app.tunnel;

import app.coroutine.ContinuationImpl;

public final class StartTunnelContinuation extends ContinuationImpl {
    public TunnelSession fallbackSession;
    public Object resumeValue;
    public int resumeState;
    public Object state;
    public final LoadBalancer2 loadBalancer;
    public String label;
    public Object config;
    public Object resumeValue2;
    public TunnelSession primarySession;
    public Object owner;
    public Object group;

    public StartTunnelContinuation(LoadBalancer2 loadBalancer, ContinuationImpl completion) {
        super(completion);
        this.loadBalancer = loadBalancer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Holds the completed value, while resumeValue remains one of the saved locals.
        this.resumeValue2 = obj;
        // Flags a resumption so the suspend function continues from its saved state.
        this.resumeState |= Integer.MIN_VALUE;
        // Re-enters startBalancing with this object, so it continues with the sessions and group
        // stored here.
        return this.loadBalancer.startBalancing(null, null, null, this);
    }
}
