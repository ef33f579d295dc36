/*
 * Continuation for ConfigCollector.emit: resuming stores the value passed in, sets label's sign
 * bit and calls emit again with a null value and this object.
 */
package app.data.store;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ExportedFile extends ContinuationImpl {
    public Object result;
    public int label;
    public final ConfigCollector owner;

    public ExportedFile(ConfigCollector configCollector, Continuation continuation) {
        super(continuation);
        this.owner = configCollector;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.emit(null, this);
    }
}
