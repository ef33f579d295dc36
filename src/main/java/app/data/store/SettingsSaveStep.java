/*
 * Continuation for SettingsStore.reload, which takes only a continuation: resuming saves the
 * incoming value, sets label's sign bit and calls reload again with itself.
 */
package app.data.store;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SettingsSaveStep extends ContinuationImpl {
    public Object result;
    public int label;
    public final SettingsStore owner;
    public SettingsStore savedStore;

    public SettingsSaveStep(SettingsStore settingsStore, ContinuationImpl continuation) {
        super(continuation);
        this.owner = settingsStore;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.reload(this);
    }
}
