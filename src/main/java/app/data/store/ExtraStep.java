/*
 * Resume state for ConfigRepository.saveConfig: invokeSuspend keeps the resumed value and
 * re-enters saveConfig with a null config and itself as continuation.
 */
package app.data.store;

import com.braroro.app.data.model.TunnelConfig;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ExtraStep extends ContinuationImpl {
    public Object result;
    public int label;
    public final ConfigRepository owner;
    /**
     * Left unset by this class; only owner is set in the constructor.
     */
    public TunnelConfig savedConfig;

    public ExtraStep(ConfigRepository configRepository, ContinuationImpl continuation) {
        super(continuation);
        this.owner = configRepository;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.saveConfig(null, this);
    }
}
