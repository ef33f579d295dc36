/*
 * Keeps load-balance groups as one JSON envelope string under a single preferences key and exposes
 * them as a flow of lists. Reads decode leniently, so a blank or unparsable value shows up as an
 * empty list and observers keep running. Save and delete decode the stored list strictly inside
 * the edit block, change it, and re-encode the whole envelope. As a result, a corrupt stored value
 * makes the edit throw instead of being replaced.
 */
package app.data.store

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.tunnel.ConfigUtils
import com.braroro.app.data.model.LoadBalanceGroup
import com.braroro.app.data.model.LoadBalanceGroupEnvelope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class LoadBalanceRepository(private val context: Context) {
  val groups: Flow<List<LoadBalanceGroup>> =
    context.storagePreferences
      .map { preferences -> decodeGroups(preferences[GROUPS_KEY].orEmpty()) }
      .distinctUntilChanged()

  /**
   * Looks in the current snapshot only and returns null when no group has that id; if ids repeat,
   * the first match wins.
   */
  suspend fun findGroup(groupId: String): LoadBalanceGroup? = groups.first().find { it.id == groupId }

  suspend fun saveGroup(group: LoadBalanceGroup): LoadBalanceGroup {
    require(group.name.isNotBlank()) { "Load Balance group name is required." }
    // Equal profile ids, for example both "a", throw IllegalArgumentException before anything is
    // written.
    require(group.primaryConfigId != group.secondaryConfigId) { "Pick two different profiles for Load Balance." }
    context.dataStore.edit { preferences ->
      val groups = decodeGroupsStrict(preferences[GROUPS_KEY].orEmpty()).filterNot { it.id == group.id } + group
      val payload = LoadBalanceGroupEnvelope(groups = groups)
      preferences[GROUPS_KEY] = ConfigUtils.json.encodeToString(LoadBalanceGroupEnvelope.serializer(), payload)
    }
    return group
  }

  /** Forgets the group with that id (the load-balance screen's "forget"). */
  suspend fun deleteGroup(groupId: String) {
    context.dataStore.edit { preferences ->
      val groups = decodeGroupsStrict(preferences[GROUPS_KEY].orEmpty()).filterNot { it.id == groupId }
      val payload = LoadBalanceGroupEnvelope(groups = groups)
      preferences[GROUPS_KEY] = ConfigUtils.json.encodeToString(LoadBalanceGroupEnvelope.serializer(), payload)
    }
  }

  private fun decodeGroups(raw: String): List<LoadBalanceGroup> {
    if (raw.isBlank()) {
      return emptyList()
    }
    // Any decode failure is turned into an empty list rather than an error.
    return runCatching {
      ConfigUtils.json.decodeFromString(LoadBalanceGroupEnvelope.serializer(), raw).groups
    }.getOrDefault(emptyList())
  }

  private fun decodeGroupsStrict(raw: String): List<LoadBalanceGroup> =
    if (raw.isBlank()) emptyList() else ConfigUtils.json.decodeFromString(LoadBalanceGroupEnvelope.serializer(), raw).groups

  companion object {
    @JvmField
    val GROUPS_KEY = stringPreferencesKey("load_balance_groups_v1")

    /** Java callers (StoreJob) pass the repository first. */
    @JvmStatic
    fun decodeGroups(repository: LoadBalanceRepository, raw: String): List<LoadBalanceGroup> = repository.decodeGroups(raw)
  }
}
