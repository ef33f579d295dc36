/*
 * Resume state for LoadBalanceRepository.saveGroup: invokeSuspend keeps the resumed value and
 * calls saveGroup again with a null group and itself as continuation.
 */
package app.data.store;

import com.braroro.app.data.model.LoadBalanceGroup;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class LoadBalanceStep extends ContinuationImpl {
    public Object result;
    public int label;
    public final LoadBalanceRepository owner;
    /**
     * Only owner is assigned in the constructor; this field stays null here.
     */
    public LoadBalanceGroup savedGroup;

    public LoadBalanceStep(LoadBalanceRepository loadBalanceRepository, ContinuationImpl continuation) {
        super(continuation);
        this.owner = loadBalanceRepository;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.saveGroup(null, this);
    }
}
