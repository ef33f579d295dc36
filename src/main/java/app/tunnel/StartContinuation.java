/*
 * Keeps the state of SocksTunnelClient.testConnection across suspension points and calls
 * testConnection again when the coroutine resumes.
 */
package app.tunnel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StartContinuation extends ContinuationImpl {
    public Object resumeValue;
    public int resumeState;
    public final SocksTunnelClient owner;

    public StartContinuation(SocksTunnelClient socksTunnelClient, ContinuationImpl completion) {
        super(completion);
        this.owner = socksTunnelClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.resumeValue = obj;
        // Flags a resumption so the suspend function continues from its saved state.
        this.resumeState |= Integer.MIN_VALUE;
        // Passes this object back, so testConnection continues from the saved state and
        // resumeValue.
        return this.owner.testConnection(null, null, this);
    }
}
