/*
 * Stores the user's tunnel configs as one DataStore string preference and imports configs from
 * text. Every read and write goes through loadConfigs and encodeConfigs, so the preference is
 * always decrypted on read and written back encrypted under the enc-v1 prefix. Each mutation
 * reads, changes and rewrites the whole list inside a single dataStore.edit call, so a change
 * never works on a stale copy. The last decoded list is cached against its exact stored string.
 * parseConfig accepts share links, password-locked links and plain JSON, and validates whatever it
 * decodes.
 */
package app.data.store

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.config.SecureStore
import app.config.TunnelConfigCodec
import app.config.TunnelFormat
import app.tunnel.ConfigValidator
import app.tunnel.LoadBalanceCodec
import app.tunnel.ConfigUtils.checkConfigSize
import app.tunnel.ConfigUtils.decoder
import app.tunnel.ConfigUtils.parseConfigList
import app.tunnel.ConfigUtils.withFingerprint
import com.braroro.app.data.model.ConfigListEnvelope
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.security.NativeSecurity
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

internal class ConfigRepository(
    private val context: Context,
    private val crypto: SecureStore,
    @JvmField
    val linkCodec: TunnelConfigCodec,
) {
    /** The getter form for Java callers that read the codec through it (LoadBalanceShareCoroutine). */
    fun getLinkCodec(): TunnelConfigCodec = linkCodec

    private val _currentConfig = MutableStateFlow<TunnelConfig?>(null)
    val currentConfig: StateFlow<TunnelConfig?> = _currentConfig.asStateFlow()
    /**
     * Re-reads and decodes the whole list each time the DataStore emits, so collectors see every
     * saved change.
     */
    val liveConfigs: Flow<List<TunnelConfig>> = flow {
        emitAll(context.dataStore.data.map { prefs -> loadConfigs(prefs[CONFIGS_KEY].orEmpty()) })
    }
    /**
     * Holds the last stored string and its parsed list as one pair, so a reader never pairs a
     * string with another string's list; volatile because readers and DataStore edits may run on
     * different threads.
     */
    @Volatile
    private var cache: Pair<String, List<TunnelConfig>>? = null

    /**
     * Tells three outcomes apart: a storage read error or a decode or decrypt error gives Failed,
     * a missing id gives Missing, and a match gives Found.
     */
    suspend fun getConfigResult(id: String): ServerProbeResult {
        val raw = try {
            context.dataStore.data.first()
                .get(CONFIGS_KEY)
                .orEmpty()
        } catch (e: IOException) {
            return ServerProbeResult.Failed
        }
        val configs = try {
            loadConfigs(raw)
        } catch (e: Exception) {
            return ServerProbeResult.Failed
        }
        return configs.firstOrNull { it.id == id }
            ?.let { ServerProbeResult.Found(it) }
            ?: ServerProbeResult.Missing
    }

    /**
     * Unlike getConfigResult, any read or decode error is thrown to the caller here instead of
     * being mapped to a result.
     */
    suspend fun findConfig(id: String): TunnelConfig? {
        return liveConfigs.first().firstOrNull { it.id == id }
    }

    suspend fun getRawConfig(id: String): String {
        var raw: String? = null
        // Runs inside edit but writes nothing; the match is re-encoded as a one-element list, so
        // the result is encrypted with the enc-v1 prefix, and requireNotNull throws
        // IllegalArgumentException when no config has the id.
        context.dataStore.edit { prefs ->
            val configs = loadConfigs(prefs[CONFIGS_KEY].orEmpty())
            raw = configs.firstOrNull { it.id == id }?.let { encodeConfigs(listOf(it)) }
        }
        return requireNotNull(raw)
    }

    suspend fun addConfig(config: TunnelConfig): TunnelConfig {
        // Any id already on the config is replaced with a new random UUID, so adding the same
        // config twice stores two entries.
        val id = UUID.randomUUID().toString()
        val addedAt = System.currentTimeMillis()
        var saved: TunnelConfig? = null
        context.dataStore.edit { prefs ->
            val configs = loadConfigs(prefs[CONFIGS_KEY].orEmpty())
            val withId = config.copy(id = id, updatedAt = addedAt)
            prefs[CONFIGS_KEY] = encodeConfigs(configs + withId)
            saved = withId
        }
        return requireNotNull(saved)
    }

    suspend fun importConfigs(configs: List<TunnelConfig>): List<TunnelConfig> {
        val imported = mutableListOf<TunnelConfig>()
        val addedAt = System.currentTimeMillis()
        context.dataStore.edit { prefs ->
            val current = loadConfigs(prefs[CONFIGS_KEY].orEmpty())
            // Each imported config gets its own UUID, but all of them share one timestamp; nothing
            // is checked for duplicates against the stored list.
            configs.forEach { imported += it.copy(id = UUID.randomUUID().toString(), updatedAt = addedAt) }
            prefs[CONFIGS_KEY] = encodeConfigs(current + imported)
        }
        return imported
    }

    suspend fun saveConfig(config: TunnelConfig): TunnelConfig {
        // The fingerprint is added before validation, so the check and the stored copy both see
        // the fingerprinted config.
        val fresh = withFingerprint(config)
        val result = ConfigValidator.validate(fresh)
        // Validation errors are joined one per line into the exception message, and nothing is
        // written.
        if (!result.valid) throw IllegalArgumentException(result.errors.joinToString(separator = "\n"))
        context.dataStore.edit { prefs ->
            val configs = loadConfigs(prefs[CONFIGS_KEY].orEmpty())
            // A config whose id no stored config has (a new profile) is added at the end; the config
            // is still returned.
            val stored = configs.any { it.id == fresh.id }
            // An existing entry is replaced where it sits, so the list order stays the same.
            prefs[CONFIGS_KEY] = encodeConfigs(if (stored) configs.map { if (it.id == fresh.id) fresh else it } else configs + fresh)
        }
        return fresh
    }

    suspend fun deleteConfigs(ids: Collection<String>): Int {
        // Blank ids are dropped and duplicates collapse in the set; for example ["a", "", "a",
        // "b"] becomes {a, b}, and if only "a" is stored the method returns 1.
        val target = ids.filterNotTo(HashSet()) { it.isBlank() }
        // Returns early without opening an edit when nothing valid is left to delete.
        if (target.isEmpty()) return 0
        var removed = 0
        context.dataStore.edit { prefs ->
            val current = loadConfigs(prefs[CONFIGS_KEY].orEmpty())
            val remaining = current.filterNot { it.id in target }
            removed = current.size - remaining.size
            // The preference is rewritten only when at least one entry was removed.
            if (removed != 0) {
                prefs[CONFIGS_KEY] = encodeConfigs(remaining)
            }
        }
        return removed
    }

    fun loadConfigs(raw: String): List<TunnelConfig> {
        // A blank value is never cached, so it is read as an empty list every time.
        if (raw.isBlank()) return emptyList()
        // Reuse the parsed list while the stored value is unchanged.
        cache?.takeIf { it.first == raw }?.let { return it.second }
        val plain = if (raw.startsWith("enc-v1:")) {
            // The Base64 decoder throws IllegalArgumentException on malformed text, before
            // decryption is tried.
            val encrypted = Base64.getDecoder()
                .decode(raw.removePrefix("enc-v1:"))
            var bytes: ByteArray? = null
            try {
                bytes = crypto.decrypt(encrypted)
                String(bytes, StandardCharsets.UTF_8)
            } finally {
                // Both the ciphertext and the plaintext buffers are zeroed even when decryption
                // throws.
                bytes?.fill(0)
                encrypted.fill(0)
            }
        } else {
            // A value without the prefix is read as unencrypted text; migrateToSecureStore
            // rewrites such values.
            raw
        }
        // The cache is updated only after parsing succeeds, so a value that fails to decode is
        // never cached.
        return parseConfigList(plain).also { cache = raw to it }
    }

    fun encodeConfigs(configs: List<TunnelConfig>): String {
        val payload = decoder.encodeToString(
            ConfigListEnvelope.serializer(),
            ConfigListEnvelope(configs),
        ).toByteArray(StandardCharsets.UTF_8)
        var encrypted: ByteArray? = null
        return try {
            // The result is the enc-v1 prefix followed by the standard Base64 form of the
            // ciphertext; the serialized payload and the ciphertext are both zeroed afterward.
            encrypted = crypto.encrypt(payload)
            "enc-v1:" + Base64.getEncoder().encodeToString(encrypted)
        } finally {
            encrypted?.fill(0)
            payload.fill(0)
        }
    }

    fun parseConfig(raw: String, password: CharArray?): TunnelConfig {
        val value = raw.trim()
        // These four prefixes are handled entirely by linkCodec, which gets the untrimmed raw text
        // and the password; every other input goes through the size check and the parsing below.
        val config = when {
            value.startsWith("1FTnl.") || value.startsWith("1ftunnel://1FTnl/") ||
                value.startsWith("1FT1.") || value.startsWith("1ftunnel://1FT1/") ->
                linkCodec.decryptConfig(raw, password)

            else -> {
                checkConfigSize(raw)
                val link = raw.trim()
                // Text without the URI scheme is treated as a plain JSON TunnelConfig.
                if (!link.startsWith("1ftunnel://")) {
                    decoder.decodeFromString(TunnelConfig.serializer(), link)
                } else {
                    val bytes = if (link.startsWith("1ftunnel://locked-v2/")) {
                        // A missing password is rejected before decoding, and an empty one after
                        // decoding, so malformed Base64 with an empty password fails with the
                        // decoder's error instead.
                        if (password == null) throw IllegalArgumentException("Import password is required.")
                        val locked = Base64.getUrlDecoder().decode(link.removePrefix("1ftunnel://locked-v2/"))
                        if (password.isEmpty()) throw IllegalArgumentException("Import password is required.")
                        // 29 bytes is exactly the version, salt and nonce header, so at least one
                        // ciphertext byte must follow it.
                        if (locked.size <= 29) throw IllegalArgumentException("Invalid password-locked payload.")
                        if (locked[0] != 2.toByte()) {
                            throw IllegalArgumentException("Unsupported locked config format.")
                        }
                        // Layout: version byte, 16-byte salt, 12-byte GCM nonce, ciphertext.
                        val salt = locked.copyOfRange(1, 17)
                        val iv = locked.copyOfRange(17, 29)
                        val ciphertext = locked.copyOfRange(29, locked.size)
                        // The key is 256 bits, derived with 150000 PBKDF2 iterations over the
                        // per-link salt.
                        val spec = PBEKeySpec(password, salt, 150000, 256)
                        val key = try {
                            val encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                                .generateSecret(spec)
                                .encoded
                            try {
                                SecretKeySpec(encoded, "AES")
                            } finally {
                                encoded.fill(0)
                            }
                        } finally {
                            // The password copy held by the spec is cleared whether or not the key
                            // derivation succeeds.
                            spec.clearPassword()
                        }
                        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                        // The 128-bit GCM tag makes decryption fail on a wrong password or altered
                        // bytes instead of returning garbage.
                        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
                        runCatching { cipher.doFinal(ciphertext) }.getOrElse {
                            throw IllegalArgumentException("Wrong password or damaged locked config.")
                        }
                    } else if (link.startsWith("1ftunnel://locked/")) {
                        val encrypted = Base64.getUrlDecoder().decode(link.removePrefix("1ftunnel://locked/"))
                        // This form is decrypted with the device's SecureStore, so no password is
                        // needed.
                        crypto.decrypt(encrypted)
                    } else {
                        // A bare scheme prefix means the rest is unencrypted URL-safe Base64 JSON.
                        Base64.getUrlDecoder().decode(link.removePrefix("1ftunnel://"))
                    }
                    decoder.decodeFromString(
                        TunnelConfig.serializer(),
                        String(bytes, StandardCharsets.UTF_8),
                    )
                }
            }
        }
        // Every input path is validated here, and require throws IllegalArgumentException with the
        // errors joined one per line.
        val errors = ConfigValidator.validate(config)
        require(errors.valid) { errors.errors.joinToString(separator = "\n") }
        return config
    }

    /** SecureMigration: a list stored before encryption at rest is written back encrypted. */
    suspend fun migrateToSecureStore() {
        context.dataStore.edit { prefs ->
            val raw = prefs[CONFIGS_KEY].orEmpty()
            // Blank values and values that are already encrypted are left as they are; anything
            // else is parsed as plain text and rewritten encrypted.
            if (raw.isNotBlank() && !raw.startsWith("enc-v1:")) prefs[CONFIGS_KEY] = encodeConfigs(loadConfigs(raw))
        }
    }

    fun isPasswordLocked(raw: String): Boolean {
        // A load-balance bundle counts as locked if either of its entries is locked; a bundle that
        // fails to parse counts as unlocked.
        if (LoadBalanceCodec.matches(raw)) {
            val bundle = runCatching { LoadBalanceCodec.parse(raw) }.getOrNull()
            if (bundle != null) {
                return isPasswordLocked(bundle.primaryEntry) || isPasswordLocked(bundle.secondaryEntry)
            }
            return false
        }
        if (!TunnelFormat.startsWithTunnelPrefix(raw)) {
            // Outside the tunnel prefixes, only the locked-v2 form counts as password-locked.
            return raw.trim().startsWith("1ftunnel://locked-v2/")
        }
        // If the bytes fail to decode, the result is false; otherwise they are zeroed after
        // NativeSecurity reports the lock mode, and only a mode of 2 counts as locked.
        val bytes = runCatching { TunnelConfigCodec.decodeBytes(raw) }.getOrNull()
        var locked = false
        if (bytes != null) {
            try {
                locked = NativeSecurity.lockMode(bytes) == 2
            } finally {
                bytes.fill(0)
            }
        }
        return locked
    }

    companion object {
        /**
         * The whole config list is kept under this one string key.
         */
        @JvmField
        val CONFIGS_KEY = stringPreferencesKey("configs")

        /** Java callers (StoreJob, the migration job) pass the repository first. */
        @JvmStatic
        fun encodeConfigs(repository: ConfigRepository, configs: List<TunnelConfig>): String = repository.encodeConfigs(configs)
    }

}
