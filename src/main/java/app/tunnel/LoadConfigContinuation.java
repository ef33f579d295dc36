/*
 * Keeps the locals of LoadBalancer2.connect across suspension points, including the TunnelSession
 * being handled, and calls connect again on resumption.
 */
package app.tunnel;

import app.coroutine.ContinuationImpl;

public final class LoadConfigContinuation extends ContinuationImpl {
    public Object resumeValue;
    public int resumeState;
    public final LoadBalancer2 loadBalancer;
    public LoadBalancer2 owner;
    public TunnelSession session;

    public LoadConfigContinuation(LoadBalancer2 loadBalancer, ContinuationImpl completion) {
        super(completion);
        this.loadBalancer = loadBalancer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.resumeValue = obj;
        // Flags a resumption so the suspend function continues from its saved state.
        this.resumeState |= Integer.MIN_VALUE;
        // Re-enters connect with this object, so it resumes from the saved session and
        // resumeValue.
        return this.loadBalancer.connect(null, this);
    }
}
