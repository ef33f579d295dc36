/*
 * Resume state for ConfigRepository.addConfig: invokeSuspend saves the resumed value, sets label's
 * sign bit and re-enters addConfig with null and itself.
 */
package app.data.store;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import runtime.MutableRef;

public final class LogEntry extends ContinuationImpl {
    public Object result;
    public int label;
    public final ConfigRepository owner;
    public MutableRef savedRef;

    public LogEntry(ConfigRepository configRepository, ContinuationImpl continuation) {
        super(continuation);
        this.owner = configRepository;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.addConfig(null, this);
    }
}
