/*
 * Continuation frame for SessionManager.applyState$default: invokeSuspend stores the resumed
 * result, sets the sign bit of resumeState and calls applyState$default again with a null argument
 * and this frame.
 */
package app.tunnel;

import o3.Continuation;
import app.coroutine.ContinuationImpl;

public final class TunnelStateContinuation extends ContinuationImpl {
    public final SessionManager owner;
    public TunnelState delegate;
    public SessionManager savedState;
    public Object resumeValue;
    public int resumeState;

    public TunnelStateContinuation(SessionManager sessionManager, Continuation continuation) {
        super(continuation);
        this.owner = sessionManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.resumeValue = obj;
        this.resumeState |= Integer.MIN_VALUE;
        return SessionManager.applyState$default(this.owner, null, this);
    }
}
