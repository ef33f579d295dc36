/*
 * Keeps payload templates and a draft in the preferences DataStore. Stored values are encrypted
 * with SecureStore and written as a text prefix followed by Base64. Two flows pass every snapshot
 * through PayloadFlowCollector, which decodes it. loadDraft, saveDraft and draftFlow keep the
 * draft field up to date. migrateToSecureStore rewrites any values still in plain text, and
 * decryptPayload remembers its last two results so repeated snapshots are not decrypted again.
 */
package app.data.store

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.config.SecureStore
import app.tunnel.ConfigUtils
import app.tunnel.PayloadPatterns
import com.braroro.app.data.model.PayloadDraft
import com.braroro.app.data.model.PayloadTemplate
import com.braroro.app.data.model.PayloadTemplateEnvelope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import java.util.Base64

internal class PayloadTemplateStore(
    private val context: Context,
    private val cipher: SecureStore,
) {
    @Volatile
    var draft: PayloadDraft? = null

    // Recently decrypted payloads, newest first.
    @Volatile
    private var decryptCache: List<Pair<String, String>> = emptyList()

    /**
     * distinctUntilChanged compares the decoded lists, so a snapshot that changes only the draft
     * key does not emit again.
     */
    val templatesFlow: Flow<Any?> = context.dataStore.data.let { data ->
        object : Flow<Any?> {
            override suspend fun collect(collector: FlowCollector<Any?>) {
                data.collect(PayloadFlowCollector(0, collector, this@PayloadTemplateStore))
            }
        }
    }.distinctUntilChanged()

    val draftFlow: Flow<Any?> = context.dataStore.data.let { data ->
        object : Flow<Any?> {
            override suspend fun collect(collector: FlowCollector<Any?>) {
                data.collect(PayloadFlowCollector(1, collector, this@PayloadTemplateStore))
            }
        }
    }.distinctUntilChanged()

    fun parseTemplates(encoded: String): List<PayloadTemplate> {
        // Unlike the collector, this path lets decryption and decoding errors reach the caller.
        if (encoded.isBlank()) return emptyList()
        return ConfigUtils.decoder.decodeFromString(PayloadTemplateEnvelope.serializer(), decryptPayload(encoded)).templates
    }

    fun encryptPayload(payload: String): String {
        val plain = payload.toByteArray(Charsets.UTF_8)
        // The finally block zeroes the plaintext bytes even if encrypt throws.
        try {
            return "enc-payload-v1:${Base64.getEncoder().encodeToString(cipher.encrypt(plain))}"
        } finally {
            plain.fill(0)
        }
    }

    fun buildDraft(encoded: String): PayloadDraft {
        // Any failure, whether blank input, a decrypt error or bad JSON, falls back to the
        // built-in template's payload and id.
        val parsed = runCatching {
            ConfigUtils.decoder.decodeFromString(PayloadDraft.serializer(), decryptPayload(encoded))
        }.getOrElse {
            PayloadDraft(
                PayloadPatterns.builtInHttpHostTemplate().payload,
                "built-in-http-host",
            )
        }
        return parsed
    }

    fun decryptPayload(encoded: String): String {
        // A value without the prefix is returned as-is, so plain text stored before migration
        // still decodes.
        if (encoded.isBlank() || !encoded.startsWith("enc-payload-v1:")) return encoded
        // A cache hit returns the stored plaintext without calling the cipher.
        decryptCache.firstOrNull { it.first == encoded }?.let { return it.second }
        val encrypted = Base64.getDecoder().decode(encoded.removePrefix("enc-payload-v1:"))
        val decrypted = try {
            cipher.decrypt(encrypted)
        } finally {
            encrypted.fill(0)
        }
        val result = try {
            String(decrypted, Charsets.UTF_8)
        } finally {
            decrypted.fill(0)
        }
        // The cache keeps at most two entries, newest first. Decrypting A with cache [B, C] leaves
        // [A, B].
        decryptCache = (listOf(encoded to result) + decryptCache).take(2)
        return result
    }

    suspend fun loadDraft(): PayloadDraft {
        // first() reads a single snapshot instead of observing changes.
        val prefs = context.dataStore.data.first()
        return buildDraft(prefs[draftKey].orEmpty()).also { loaded ->
            draft = loaded
        }
    }

    suspend fun saveDraft(value: PayloadDraft) {
        // The field is set before the write, so it holds the new value even if edit fails.
        draft = value
        context.dataStore.edit { prefs ->
            prefs[draftKey] = encryptPayload(ConfigUtils.decoder.encodeToString(PayloadDraft.serializer(), value))
        }
    }

    /** SecureMigration: templates and draft stored before encryption at rest are written back encrypted. */
    suspend fun migrateToSecureStore() {
        context.dataStore.edit { prefs ->
            for (key in listOf(templatesKey, draftKey)) {
                val value = prefs[key].orEmpty()
                // The prefix check skips values that are already encrypted, so running the
                // migration again does nothing to them.
                if (value.isNotBlank() && !value.startsWith("enc-payload-v1:")) prefs[key] = encryptPayload(value)
            }
        }
    }

    companion object {
        @JvmField
        val templatesKey: Preferences.Key<String> = stringPreferencesKey("payload_templates")
        @JvmField
        val draftKey: Preferences.Key<String> = stringPreferencesKey("payload_draft")

        // Java callers (StoreJob) pass the store first.
        @JvmStatic
        fun parseTemplates(store: PayloadTemplateStore, encoded: String): List<PayloadTemplate> = store.parseTemplates(encoded)

        @JvmStatic
        fun encryptPayload(store: PayloadTemplateStore, payload: String): String = store.encryptPayload(payload)
    }
}
