/*
 * Continuation for PayloadFlowCollector.emit: resuming keeps the incoming value, ORs
 * Integer.MIN_VALUE into label and calls emit again with a null value and itself.
 */
package app.data.store;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PayloadFlowStep extends ContinuationImpl {
    public Object result;
    public int label;
    public final PayloadFlowCollector owner;

    public PayloadFlowStep(PayloadFlowCollector payloadFlowCollector, Continuation continuation) {
        super(continuation);
        this.owner = payloadFlowCollector;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.emit(null, this);
    }
}
