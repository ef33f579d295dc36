/*
 * Resumption frame for PreferenceStore.suspendProbe: invokeSuspend saves the resumed value in
 * pendingResult, sets the sign bit of suspendState, and re-enters suspendProbe on the relay store
 * with a null first argument and this frame.
 */
package app.tunnel;

import app.coroutine.CoroutineImpl;

public final class ProbeContinuation3 extends CoroutineImpl {
    public PreferenceStore storeRef;
    public String text;
    public r4.c_2 lock;
    public Object pendingResult;
    public int suspendState;
    public final PreferenceStore relay;

    public ProbeContinuation3(PreferenceStore relay, CoroutineImpl completion) {
        super(completion);
        this.relay = relay;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.pendingResult = obj;
        this.suspendState |= Integer.MIN_VALUE;
        return this.relay.suspendProbe(null, this);
    }
}
