/*
 * Resume state for SessionHistoryRepository.saveEntries: invokeSuspend stores the resumed value,
 * sets the top bit of label and re-enters saveEntries with a null first argument and itself.
 */
package app.data.store;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class LifecycleStep extends ContinuationImpl {
    public Object result;
    public int label;
    public final SessionHistoryRepository owner;

    public LifecycleStep(SessionHistoryRepository sessionHistoryRepository, ContinuationImpl continuation) {
        super(continuation);
        this.owner = sessionHistoryRepository;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.saveEntries(null, this);
    }
}
