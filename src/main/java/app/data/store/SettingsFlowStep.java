/*
 * Resume state for SettingsStore.processEntry: invokeSuspend keeps the resumed value, sets label's
 * sign bit and calls processEntry again with null, 0 and itself.
 */
package app.data.store;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SettingsFlowStep extends ContinuationImpl {
    public Object result;
    public int label;
    public final SettingsStore owner;
    /**
     * These saved fields are not written by this class.
     */
    public SettingsStore savedStore;
    public String savedKey;
    public int savedIndex;

    public SettingsFlowStep(SettingsStore settingsStore, ContinuationImpl continuation) {
        super(continuation);
        this.owner = settingsStore;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.processEntry(null, 0, this);
    }
}
