package androidx.lifecycle

// d0_2.storePreference set aside, kept as it was: it has no caller, KeyValueStore exists nowhere in
// the tree and SettingsStore keeps its map codec (ENTRIES_KEY, pinKey, decodeConfigMap) private.
// This file stays out of the build.

import app.data.store.SettingsStore

class d0_2Aside {
    suspend fun storePreference(
        preferences: KeyValueStore,
        settings: SettingsStore,
        name: String,
        index: Int,
        value: String
    ) {
        val key = SettingsStore.ENTRIES_KEY
        val current: String? = preferences.get(key)
        // A missing stored entry is decoded as an empty string.
        val map = settings.decodeConfigMap(current.orEmpty()).toMutableMap()
        map[SettingsStore.pinKey(index, name)] = value
        // The whole map is written back, so entries for other pins are kept.
        preferences.put(key, ConfigUtils.json.encodeToString(map))
    }
}
