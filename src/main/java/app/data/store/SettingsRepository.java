package app.data.store;

import android.content.Context;

import com.braroro.app.data.model.AppSettings;

import app.tunnel.TunnelHelpers;
import flowops.FlowOps;
import kotlin.Unit;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlinx.coroutines.flow.Flow;
import app.datastore.PreferenceKey;
import app.diagnostics.SuspendTask;

public final class SettingsRepository {
    public static final PreferenceKey SETTINGS_KEY = new PreferenceKey("settings");
    public final Context context;
    public final Flow settingsFlow;

    public SettingsRepository(Context context) {
        this.context = context;
        // Built once per repository, over a wrapper around the shared store's data.
        this.settingsFlow = FlowOps.derive(new SettingsStore(DataStores.createSettingsStore(context), 5, this));
    }

    public final Object saveSettings(AppSettings appSettings, SuspendLambda continuation) {
        // Writes through the same shared store that settingsFlow reads from. It returns the
        // suspension marker when suspended, and Unit otherwise.
        Object o = TunnelHelpers.edit(DataStores.getDataStore(this.context), new SuspendTask(appSettings, null, 15), continuation);
        return o == CoroutineSingletons.COROUTINE_SUSPENDED ? o : Unit.INSTANCE;
    }
}
