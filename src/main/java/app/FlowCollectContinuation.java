/*
 * Holds the resumption state of a suspended MappingCollector.emit call, and calls emit again with
 * itself when resumed.
 */
package app;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlin.coroutines.Continuation;

import store.MappingCollector;

public final class FlowCollectContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final MappingCollector flow;

    public FlowCollectContinuation(MappingCollector transformation, Continuation continuation) {
        super(continuation);
        this.flow = transformation;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The top bit of label is set before emit is called again, and the lower bits stay as
        // saved.
        this.label |= Integer.MIN_VALUE;
        return this.flow.emit((Object) null, this);
    }
}
