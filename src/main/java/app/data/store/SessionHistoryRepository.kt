/*
 * Stores session history as one JSON envelope under a single preferences key. Entries are read
 * through the entries flow, added with saveEntry, pruned with trimHistory and removed with clear.
 * Reading is lenient: a blank or undecodable value becomes an empty list. Each change reads,
 * changes and rewrites the whole list inside one DataStore edit.
 */
package app.data.store

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.tunnel.ConfigUtils
import com.braroro.app.data.model.SessionHistoryEntry
import com.braroro.app.data.model.SessionHistoryEnvelope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import java.io.IOException

internal class SessionHistoryRepository(
    private val context: Context,
) {
    fun parseEntries(encoded: String): List<SessionHistoryEntry> {
        if (encoded.isBlank()) return emptyList()
        // Undecodable stored text yields an empty list, and the next write replaces it.
        return runCatching {
            ConfigUtils.decoder.decodeFromString(
                SessionHistoryEnvelope.serializer(),
                encoded,
            ).entries
        }.getOrDefault(emptyList())
    }

    /**
     * Returns how many entries were removed, or 0 if the write fails with an IOException.
     */
    suspend fun trimHistory(cutoffTimeMs: Long, activeSessionId: String): Int {
        var removedCount = 0
        try {
            context.dataStore.edit { prefs ->
                val current = parseEntries(prefs[sessionHistoryKey].orEmpty())
                // An entry is kept if it started at or after the cutoff, and the active session is
                // kept whatever its age. With cutoff 1000, entries at 500 (active) and 800 give
                // kept [500] and a count of 1.
                val kept = current.filter { it.startedAtMillis >= cutoffTimeMs || it.id == activeSessionId }
                // This is assigned inside the edit block, so a failed edit returns 0 from the
                // catch instead of this count.
                removedCount = current.size - kept.size
                // When nothing is left, the key is removed rather than storing an empty envelope.
                if (kept.isEmpty()) {
                    prefs.remove(sessionHistoryKey)
                } else {
                    prefs[sessionHistoryKey] = ConfigUtils.decoder.encodeToString(
                        SessionHistoryEnvelope.serializer(),
                        SessionHistoryEnvelope(kept),
                    )
                }
            }
        } catch (e: IOException) {
            return 0
        }
        return removedCount
    }

    suspend fun saveEntry(entry: SessionHistoryEntry) {
        try {
            context.dataStore.edit { prefs ->
                val updated = parseEntries(prefs[sessionHistoryKey].orEmpty()).toMutableList()
                // Drops any earlier entry with the same id, so ids stay unique.
                updated.removeAll { it.id == entry.id }
                // The new entry goes first, so the list runs from the most recently saved.
                updated.add(0, entry)
                prefs[sessionHistoryKey] = ConfigUtils.decoder.encodeToString(
                    SessionHistoryEnvelope.serializer(),
                    SessionHistoryEnvelope(updated),
                )
            }
        } catch (e: IOException) {
            // A failed write leaves the stored history unchanged.
        }
    }

    /** Removes every stored session (the history screen's "clear history"). */
    suspend fun clear() {
        // Unlike saveEntry and trimHistory, this does not catch IOException, so a failed write
        // reaches the caller.
        context.dataStore.edit { prefs -> prefs.remove(sessionHistoryKey) }
    }

    val entries: Flow<List<SessionHistoryEntry>> = context.dataStore.data
        .map { prefs -> parseEntries(prefs[sessionHistoryKey].orEmpty()) }
        .distinctUntilChanged()

    companion object {
        @JvmField
        val sessionHistoryKey: Preferences.Key<String> = stringPreferencesKey("session_history_v1")

        /** Java callers (StoreJob) pass the repository first. */
        @JvmStatic
        fun parseEntries(repository: SessionHistoryRepository, encoded: String): List<SessionHistoryEntry> =
            repository.parseEntries(encoded)
    }
}
