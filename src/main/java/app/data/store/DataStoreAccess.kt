package app.data.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import app.tunnel.ConfigUtils
import com.braroro.app.data.model.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/** Kotlin callers' name for the shared store of DataStores. */
val Context.dataStore: DataStore<Preferences>
    get() = DataStores.getDataStore(this)

/** The shared store's data; a read error gives empty Preferences instead of ending the flow. */
@Suppress("UNCHECKED_CAST")
val Context.storagePreferences: Flow<Preferences>
    get() = dataStore.data.catch { IoErrorFallback(1, this as FlowCollector<Any?>, it)() }

/** SettingsRepository's mapping: the settings stored under SETTINGS_KEY, defaults when missing. */
fun settingsOf(preferences: Flow<Preferences>): Flow<AppSettings> = preferences.map { prefs ->
    prefs[SettingsRepository.SETTINGS_KEY]?.let { ConfigUtils.decoder.decodeFromString(AppSettings.serializer(), it) }
        ?: AppSettings()
}

/** SettingsRepository's write: the whole settings object as one encoded string under SETTINGS_KEY. */
suspend fun writeSettings(store: DataStore<Preferences>, settings: AppSettings) {
    store.edit { prefs -> prefs[SettingsRepository.SETTINGS_KEY] = ConfigUtils.decoder.encodeToString(AppSettings.serializer(), settings) }
}
