/*
 * Holds two kinds of settings in preferences: an encrypted LAN client draft and a JSON map of SSH
 * host-key pins. saveDraft normalizes and validates the draft, encrypts its JSON with the
 * SecureStore, and writes it as a prefixed Base64 string. loadDraft reverses those steps.
 * Plaintext and ciphertext buffers are zeroed after use on every path. The draft methods need the
 * SecureStore passed in; without it saveDraft throws and loadDraft returns null. Pins are keyed by
 * normalized host and port, read through a deduplicated flow and changed by read-modify-write
 * inside edit.
 */
package app.data.store

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.config.SecureStore
import app.tunnel.ConfigUtils
import app.tunnel.LanClientDraft
import java.util.Base64
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

class SettingsStore @JvmOverloads constructor(
  private val context: Context,
  private val source: SecureStore? = null,
) {
  private val sshHostKeyPins: Flow<Map<String, String>> =
    context.storagePreferences
      .map { preferences -> decodeConfigMap(preferences[HOST_KEY_PINS_KEY].orEmpty()) }
      .distinctUntilChanged()

  suspend fun saveDraft(draft: LanClientDraft): LanClientDraft {
    val host = draft.host.trim()
    val normalizedPort = draft.port.trim().toIntOrNull()
    require(host.isNotBlank() && host.none(Char::isWhitespace)) { "Enter a valid hotspot address." }
    // " 08080 " parses to 8080; "0", "70000" and non-numbers are rejected.
    require(normalizedPort != null && normalizedPort in 1..65535) { "Enter a valid SOCKS5 port." }
    // Stores the canonical form, so leading zeros in the port are dropped.
    val normalizedDraft = LanClientDraft(host, normalizedPort.toString())
    val encoded = ConfigUtils.json.encodeToString(LanClientDraft.Companion.serializer(), normalizedDraft).toByteArray(Charsets.UTF_8)
    val encrypted = try {
      source!!.encrypt(encoded)
    } finally {
      // Zeroes the plaintext even when encrypt throws.
      encoded.fill(0)
    }
    try {
      context.dataStore.edit { preferences ->
        // Stored as a prefixed Base64 string so loadDraft can recognize the format.
        preferences[draftKey] = "enc-lan-client-v1:" + Base64.getEncoder().encodeToString(encrypted)
      }
    } finally {
      // Zeroes the ciphertext whether or not the edit succeeds.
      encrypted.fill(0)
    }
    return normalizedDraft
  }

  suspend fun loadDraft(): LanClientDraft? {
    val encrypted = context.storagePreferences.first()[draftKey].orEmpty()
    // An absent or unprefixed value returns null without touching the SecureStore.
    if (!encrypted.startsWith("enc-lan-client-v1:")) {
      return null
    }
    var ciphertext: ByteArray? = null
    var plaintext: ByteArray? = null
    return try {
      ciphertext = Base64.getDecoder().decode(encrypted.removePrefix("enc-lan-client-v1:"))
      plaintext = source!!.decrypt(ciphertext)
      ConfigUtils.json.decodeFromString(LanClientDraft.Companion.serializer(), String(plaintext, Charsets.UTF_8))
    } catch (e: Throwable) {
      null
    } finally {
      ciphertext?.fill(0)
      plaintext?.fill(0)
    }
  }

  /** Forgets the saved LAN client draft (share screen, "forget"); the other stored data stays. */
  suspend fun clearDraft() {
    context.dataStore.edit { preferences -> preferences.remove(draftKey) }
  }

  /**
   * Uses the same key normalization as saving, so "Example.COM." on port 22 finds the pin saved
   * for "example.com".
   */
  suspend fun findHostKeyPin(host: String, port: Int): String? = sshHostKeyPins.first()[pinKey(port, host)]

  /** Trusts hostKey (Base64) for host and port from now on, replacing any earlier pin. */
  suspend fun saveHostKeyPin(host: String, port: Int, hostKey: String) {
    context.dataStore.edit { preferences ->
      val pins = decodeConfigMap(preferences[HOST_KEY_PINS_KEY].orEmpty()) + (pinKey(port, host) to hostKey)
      preferences[HOST_KEY_PINS_KEY] = ConfigUtils.json.encodeToString(MapSerializer(String.serializer(), String.serializer()), pins)
    }
  }

  /** The trusted SSH host keys (pin key to fingerprint), as the settings screen counts them. */
  val hostKeyPins: Flow<Map<String, String>> get() = sshHostKeyPins

  /** Forgets every trusted SSH host key (settings screen, "clear trusted SSH keys"). */
  suspend fun clearHostKeyPins() {
    context.dataStore.edit { preferences -> preferences.remove(HOST_KEY_PINS_KEY) }
  }

  private fun decodeConfigMap(raw: String): Map<String, String> {
    if (raw.isBlank()) {
      return emptyMap()
    }
    // Any parse failure becomes an empty map, so the flow never errors on bad stored data.
    return runCatching {
      ConfigUtils.json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), raw)
    }.getOrDefault(emptyMap())
  }

  companion object {
    private val draftKey = stringPreferencesKey("lan_client_saved_draft")
    private val HOST_KEY_PINS_KEY = stringPreferencesKey("ssh_host_key_pins_v1")

    /**
     * Trims spaces, then leading and trailing dots, then lowercases: " Example.COM. " with port 22
     * gives "example.com:22".
     */
    private fun pinKey(port: Int, host: String): String {
      val normalizedHost = host.trim().trim('.').lowercase()
      return "$normalizedHost:$port"
    }
  }
}
