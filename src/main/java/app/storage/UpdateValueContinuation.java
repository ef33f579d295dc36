/*
 * Holds the resumption state of a suspended StorageWriter.update call: it stores the resumed
 * result, sets the top bit of state, and runs update(null, this) again on the same writer.
 */
package app.storage;

import app.coroutine.CoroutineImpl;

import files.FileHandle;
import files.FileSink;

public final class UpdateValueContinuation extends CoroutineImpl {
    public FileSink source;
    public FileSink target;
    public FileHandle function;
    public Object result;
    public int state;
    public final StorageWriter owner;

    public UpdateValueContinuation(StorageWriter producer, CoroutineImpl continuation) {
        this.owner = producer;
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.owner.update((Object) null, this);
    }
}
