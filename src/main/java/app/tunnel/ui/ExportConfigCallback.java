package app.tunnel.ui;

import android.content.Context;

import androidx.lifecycle.m0_2;

import com.braroro.app.data.model.LoadBalanceGroup;
import com.braroro.app.data.model.TunnelConfig;

import app.data.store.ExportOptions;

/**
 * Runs the export once options and a password are known. The password is null when protection was
 * not chosen.
 */
public final class ExportConfigCallback implements x3.p_2 {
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
    public final Object f(Object optionsValue, Object passwordValue) {
        ExportOptions exportOptions = (ExportOptions) optionsValue;
        char[] password = (char[]) passwordValue;
        LoadBalanceFragment fragment = this.owner;
        // The application context is passed on because it outlives this screen while the export
        // coroutine runs.
        Context applicationContext = fragment.F().getApplicationContext();
        j4.x_2.m(m0_2.e(fragment.m()), null, null, new ExportConfigCoroutine(fragment, this.backupDone, password, this.resolved, applicationContext, this.config, this.backupConfig, exportOptions, null), 3);
        return k3.u_2.a;
    }
}
