/*
 * Both functions read a serialized list from the given preferences, rewrite it in memory and store
 * it back under the same key. Importing merges new configs into the saved list and reports them
 * through the caller's list. Closing history reports through the IntRef how many entries were
 * still open.
 */
package app.data.store

import androidx.datastore.preferences.core.MutablePreferences
import app.tunnel.ConfigNameUtils
import app.tunnel.ConfigUtils
import app.util.ConfigComparator
import com.braroro.app.data.model.SessionHistoryEnvelope
import com.braroro.app.data.model.SessionHistoryStatus
import com.braroro.app.data.model.TunnelConfig
import java.util.UUID
import kotlin.jvm.internal.Ref

// Appends the imported configs to the stored list under unique names and saves the sorted result.
internal suspend fun importConfigs(added: ArrayList<TunnelConfig>, prefs: MutablePreferences, repository: ConfigRepository, imported: List<TunnelConfig>, startMillis: Long) {
    // Cleared first so the caller's list holds only this call's additions.
    added.clear()
    val key = ConfigRepository.CONFIGS_KEY
    val raw = prefs[key]
    // A missing key is parsed as an empty string.
    val configs = repository.loadConfigs(raw ?: "").toMutableList()
    imported.forEachIndexed { index, importedConfig ->
        val named = ConfigNameUtils.resolveUniqueName(importedConfig, configs, UUID.randomUUID().toString(), index + startMillis)
        val addedConfig = ConfigUtils.normalizeConfig(named)
        configs.add(addedConfig)
        added.add(addedConfig)
    }
    prefs[key] = repository.encodeConfigs(configs.sortedWith(ConfigComparator(5)))
}

// Marks sessions that never ended as interrupted and keeps only the 30 most recent entries.
internal suspend fun trimHistory(repository: SessionHistoryRepository, prefs: MutablePreferences, endedAtMillis: Long, reason: String?, staleCount: Ref.IntRef) {
    val key = SessionHistoryRepository.sessionHistoryKey
    val raw = prefs[key]
    val entries = repository.parseEntries(raw ?: "")
    // Counted before trimming, so open entries past the first 30 are still counted.
    staleCount.element = entries.count { it.endedAtMillis == null }
    val updated = entries.map { entry ->
        if (entry.endedAtMillis == null) {
            entry.copy(
                endedAtMillis = endedAtMillis,
                status = SessionHistoryStatus.INTERRUPTED,
                errorSummary = reason?.takeIf { text -> text.isNotBlank() }
                    ?: "App process restarted"
            )
        } else {
            entry
        }
    }
    // Keeps the first 30 entries in stored order and drops the rest.
    val trimmed = updated.take(30)
    val envelope = SessionHistoryEnvelope(trimmed)
    val encoded = ConfigUtils.decoder.encodeToString(SessionHistoryEnvelope.serializer(), envelope)
    prefs[key] = encoded
}
