/*
 * Reads and writes app settings through the shared preferences DataStore: settingsFlow maps the
 * preferences stream to AppSettings, and saveSettings writes one value back.
 */
package app.data.store;

import android.content.Context;

import com.braroro.app.data.model.AppSettings;

import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

public final class SettingsRepository {
    public static final Preferences.Key<String> SETTINGS_KEY = PreferencesKeys.stringKey("settings");
    public final Context context;
    public final Flow<AppSettings> settingsFlow;

    public SettingsRepository(Context context) {
        this.context = context;
        // Collectors see a value only when it is not equal to the one before it.
        this.settingsFlow = FlowKt.distinctUntilChanged(DataStoreAccessKt.settingsOf(DataStores.createSettingsStore(context)));
    }

    public final Object saveSettings(AppSettings appSettings, Continuation continuation) {
        Object o = DataStoreAccessKt.writeSettings(DataStores.getDataStore(this.context), appSettings, continuation);
        // The suspended marker goes back up as-is so the caller waits for the write; otherwise the
        // call returns Unit.
        return o == CoroutineSingletons.COROUTINE_SUSPENDED ? o : Unit.INSTANCE;
    }
}
