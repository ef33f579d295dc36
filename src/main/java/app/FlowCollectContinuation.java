package app;

import app.coroutine.CoroutineImpl;

import coroutinecontext.Continuation;

import store.MappingCollector;

public final class FlowCollectContinuation extends CoroutineImpl {
    public Object result;
    public int label;
    public final MappingCollector flow;

    public FlowCollectContinuation(MappingCollector transformation, Continuation continuation) {
        this.flow = transformation;
        super(continuation);
    }

    /**
     * Saves the result, sets the resume bit in label and re-enters emit with this continuation.
     */
    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.flow.emit((Object) null, this);
    }
}
