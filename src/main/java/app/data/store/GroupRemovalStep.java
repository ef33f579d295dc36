/*
 * Resume state for LoadBalanceRepository.removeGroup: invokeSuspend records the resumed value,
 * sets label's sign bit and calls removeGroup again with a null first argument and itself.
 */
package app.data.store;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class GroupRemovalStep extends ContinuationImpl {
    /**
     * Not assigned in this class.
     */
    public String savedId;
    public Object result;
    public int label;
    public final LoadBalanceRepository owner;

    public GroupRemovalStep(LoadBalanceRepository loadBalanceRepository, ContinuationImpl continuation) {
        super(continuation);
        this.owner = loadBalanceRepository;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.removeGroup(null, this);
    }
}
