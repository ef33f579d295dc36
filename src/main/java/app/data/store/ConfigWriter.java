/*
 * Continuation for StoreCollector.emit: resuming saves the incoming value, sets the sign bit of
 * label and calls emit again with null and itself.
 */
package app.data.store;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import store.StoreCollector;

public final class ConfigWriter extends ContinuationImpl {
    public Object result;
    public int label;
    public final StoreCollector owner;

    public ConfigWriter(StoreCollector storeCollector, Continuation continuation) {
        super(continuation);
        this.owner = storeCollector;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.emit(null, this);
    }
}
