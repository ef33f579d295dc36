/*
 * Resume state for ConfigRepository.importConfigs; invokeSuspend records the resumed value, sets
 * label's top bit and re-enters importConfigs with itself as continuation.
 */
package app.data.store;

import java.util.ArrayList;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConfigUpdateStep extends ContinuationImpl {
    public Object result;
    public int label;
    public final ConfigRepository owner;
    /**
     * Not filled by this class; its constructor sets only owner.
     */
    public ArrayList savedList;

    public ConfigUpdateStep(ConfigRepository configRepository, ContinuationImpl continuation) {
        super(continuation);
        this.owner = configRepository;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.importConfigs(null, this);
    }
}
