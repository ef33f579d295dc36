/*
 * Holds the resumption state of a suspended StorageConnection.readValue call: it keeps the resumed
 * result and calls readValue(null, this) again on the same owner.
 */
package app.storage;

import app.coroutine.CoroutineImpl;

public final class ReadValueContinuation extends CoroutineImpl {
    public StorageConnection source;
    public FileTask task;
    public boolean pending;
    public Object result;
    public int state;
    public final StorageConnection owner;

    public ReadValueContinuation(StorageConnection producer, CoroutineImpl continuation) {
        this.owner = producer;
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.readValue((Object) null, this);
    }
}
