/*
 * Holds the resumption state of a suspended StorageConnection.writeValue call. The resumed result
 * goes into data, not value, before writeValue(null, this) runs again on the same owner.
 */
package app.storage;

import app.coroutine.CoroutineImpl;

import files.FilePath;

public final class WriteValueContinuation extends CoroutineImpl {
    public StorageConnection source;
    public Object value;
    public FilePath path;
    public Object first;
    public Object data;
    public int state;
    public final StorageConnection owner;

    public WriteValueContinuation(StorageConnection producer, CoroutineImpl continuation) {
        this.owner = producer;
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.data = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.writeValue((Object) null, this);
    }
}
