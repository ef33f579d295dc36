/*
 * Resume state for ConfigRepository.refreshConfigs: invokeSuspend saves the resumed value, marks
 * label's sign bit and re-enters refreshConfigs with null and itself.
 */
package app.data.store;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import runtime.ValueRef;

public final class PingProber extends ContinuationImpl {
    public Object result;
    public int label;
    public final ConfigRepository owner;
    /**
     * Not assigned by this class.
     */
    public ValueRef savedRef;

    public PingProber(ConfigRepository configRepository, ContinuationImpl continuation) {
        super(continuation);
        this.owner = configRepository;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.refreshConfigs(null, this);
    }
}
