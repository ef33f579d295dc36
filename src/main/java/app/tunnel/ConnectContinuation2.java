/*
 * Resumption frame for PreferenceStore.suspendConnect: invokeSuspend saves the resumed value in
 * pendingResult, sets the sign bit of suspendState, and calls suspendConnect again with its relay
 * store and this same frame.
 */
package app.tunnel;

import app.coroutine.CoroutineImpl;

public final class ConnectContinuation2 extends CoroutineImpl {
    public PreferenceStore storeRef;
    public r4.c_2 lock;
    public Object pendingResult;
    public int suspendState;
    public final PreferenceStore relay;

    public ConnectContinuation2(PreferenceStore relay, CoroutineImpl completion) {
        super(completion);
        this.relay = relay;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.pendingResult = obj;
        this.suspendState |= Integer.MIN_VALUE;
        return PreferenceStore.suspendConnect(this.relay, this);
    }
}
