/*
 * Resume state for PayloadTemplateStore.loadTemplates, which takes only a continuation, so
 * invokeSuspend re-enters it with this object after saving the resumed value.
 */
package app.data.store;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConfigDialogFragment extends ContinuationImpl {
    public Object result;
    public int label;
    public final PayloadTemplateStore owner;
    public PayloadTemplateStore savedStore;

    public ConfigDialogFragment(PayloadTemplateStore payloadTemplateStore, ContinuationImpl continuation) {
        super(continuation);
        this.owner = payloadTemplateStore;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // label turns negative because of the OR with Integer.MIN_VALUE.
        this.label |= Integer.MIN_VALUE;
        return this.owner.loadTemplates(this);
    }
}
