/*
 * Resume state for SettingsStore.processPayload: invokeSuspend records the resumed value and calls
 * processPayload again with a null first argument and itself.
 */
package app.data.store;

import app.tunnel.TunnelPayload;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PayloadBlobStep extends ContinuationImpl {
    /**
     * Neither this field nor savedPayload is set here; the constructor sets only owner.
     */
    public byte[] savedBytes;
    public Object result;
    public int label;
    public final SettingsStore owner;
    public TunnelPayload savedPayload;

    public PayloadBlobStep(SettingsStore settingsStore, ContinuationImpl continuation) {
        super(continuation);
        this.owner = settingsStore;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.processPayload(null, this);
    }
}
