/*
 * Continuation frame for SessionManager.finishSession: invokeSuspend stores the resumed result,
 * sets the sign bit of resumeState and calls finishSession again with two null arguments and this
 * frame.
 */
package app.tunnel;

import app.coroutine.ContinuationImpl;

public final class ResolveContinuation extends ContinuationImpl {
    public final SessionManager owner;
    public SessionManager delegate;
    public Object resumeValue;
    public int resumeState;

    public ResolveContinuation(SessionManager sessionManager, ContinuationImpl continuationImpl) {
        super(continuationImpl);
        this.owner = sessionManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.resumeValue = obj;
        this.resumeState |= Integer.MIN_VALUE;
        return this.owner.finishSession(null, null, this);
    }
}
