/*
 * Resume state for ConfigExporter.export: invokeSuspend stores the resumed value, sets the sign
 * bit of label and calls export again with nulls for both leading arguments and itself last.
 */
package app.data.store;

import app.tunnel.LegBundle;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class BuildExportCoroutine extends ContinuationImpl {
    public Object result;
    public LegBundle savedBundle;
    public int label;
    public final ConfigExporter owner;
    public ConfigExporter savedExporter;

    public BuildExportCoroutine(ConfigExporter configExporter, ContinuationImpl continuation) {
        super(continuation);
        this.owner = configExporter;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.export(null, null, this);
    }
}
