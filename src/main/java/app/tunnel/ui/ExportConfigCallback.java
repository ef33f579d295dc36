/*
 * Two-argument callback that receives export options and an optional password. It starts
 * ExportConfigCoroutine in the owner's view lifecycle scope with the group, the two configs and
 * the backup flag captured at construction. The password is null when no password prompt was
 * shown. It returns Unit at once, and the export itself runs in the coroutine.
 */
package app.tunnel.ui;

import android.content.Context;


import com.braroro.app.data.model.LoadBalanceGroup;
import com.braroro.app.data.model.TunnelConfig;

import app.data.store.ExportOptions;

public final class ExportConfigCallback implements kotlin.jvm.functions.Function2 {
    public final TunnelConfig backupConfig;
    public final TunnelConfig config;
    public final LoadBalanceFragment owner;
    public final LoadBalanceGroup resolved;
    public final boolean backupDone;

    public ExportConfigCallback(LoadBalanceFragment owner, LoadBalanceGroup resolved, TunnelConfig config, TunnelConfig backupConfig, boolean backupDone) {
        this.backupDone = backupDone;
        this.owner = owner;
        this.resolved = resolved;
        this.config = config;
        this.backupConfig = backupConfig;
    }

    @Override
    public final Object invoke(Object optionsValue, Object passwordValue) {
        ExportOptions exportOptions = (ExportOptions) optionsValue;
        char[] password = (char[]) passwordValue;
        LoadBalanceFragment fragment = this.owner;
        // Taken from the fragment before the launch, so the coroutine holds the application
        // context rather than the fragment's. requireContext throws IllegalStateException if the
        // fragment is not attached.
        Context applicationContext = fragment.requireContext().getApplicationContext();
        kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(fragment.getViewLifecycleOwner()), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new ExportConfigCoroutine(fragment, this.backupDone, password, this.resolved, applicationContext, this.config, this.backupConfig, exportOptions, null));
        return kotlin.Unit.INSTANCE;
    }
}
