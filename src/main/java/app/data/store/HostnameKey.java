/*
 * Continuation for ConfigRepository.removeConfig: on resume it saves the incoming value, marks
 * label's sign bit and calls removeConfig again with null and itself.
 */
package app.data.store;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class HostnameKey extends ContinuationImpl {
    public Object result;
    public int label;
    public final ConfigRepository owner;
    /**
     * Not set by this class.
     */
    public String savedId;

    public HostnameKey(ConfigRepository configRepository, ContinuationImpl continuation) {
        super(continuation);
        this.owner = configRepository;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.removeConfig(null, this);
    }
}
