/*
 * Holds the resumption state of a suspended FileTask.execute call: it keeps the result it is
 * resumed with, then calls execute again for the same owner, passing itself.
 */
package app.storage;

import app.coroutine.CoroutineImpl;

import files.FileSource;

public final class FileTaskContinuation extends CoroutineImpl {
    public FileSource source;
    public FileTask current;
    public Object input;
    public int state;
    public final FileTask owner;

    public FileTaskContinuation(FileTask owner, CoroutineImpl continuation) {
        this.owner = owner;
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.input = result;
        // sign bit marks the state machine as resumed
        this.state |= Integer.MIN_VALUE;
        return FileTask.execute(this.owner, this);
    }
}
