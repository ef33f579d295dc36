/*
 * Resume state for SessionHistoryRepository.addEntry: invokeSuspend records the resumed value and
 * re-enters addEntry with 0 for the long, null for the second argument and itself as continuation.
 */
package app.data.store;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import runtime.ValueRef;

public final class SessionRecordStep extends ContinuationImpl {
    /**
     * Not set in this class.
     */
    public ValueRef savedRef;
    public Object result;
    public int label;
    public final SessionHistoryRepository owner;

    public SessionRecordStep(SessionHistoryRepository sessionHistoryRepository, ContinuationImpl continuation) {
        super(continuation);
        this.owner = sessionHistoryRepository;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.addEntry(0L, null, this);
    }
}
