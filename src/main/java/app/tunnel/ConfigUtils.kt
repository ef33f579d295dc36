/*
 * Fingerprints tunnel configs with SHA-256 and reads config lists under a byte limit. A
 * fingerprint hashes the config's JSON from `json`, with the fingerprint field cleared, and
 * `withFingerprint` stores that hash back on the config. Raw text is checked or read against the
 * 8,388,608-byte limit before `parseConfigList` decodes it with the tolerant `decoder`.
 */
package app.tunnel

import com.braroro.app.data.model.ConfigListEnvelope
import com.braroro.app.data.model.TunnelConfig
import kotlinx.serialization.json.Json
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.MessageDigest

object ConfigUtils {
    fun fingerprint(config: TunnelConfig): String {
        // Clearing the field first makes the hash the same whether or not the config already
        // carries a fingerprint.
        val unsigned = config.copy(fingerprint = null)
        val canonicalJson = json.encodeToString(TunnelConfig.serializer(), unsigned)
        // Each of the 32 digest bytes becomes two lowercase hex digits, so the result is 64
        // characters.
        return MessageDigest.getInstance("SHA-256")
            .digest(canonicalJson.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
    }

    fun parseConfigList(raw: String): List<TunnelConfig> {
        // Whitespace-only input also yields an empty list instead of a decode error.
        if (raw.isBlank()) return emptyList()
        return decoder.decodeFromString(ConfigListEnvelope.serializer(), raw).configs
    }

    @JvmStatic
    fun checkConfigSize(raw: String) {
        require(raw.toByteArray(Charsets.UTF_8).size <= 8_388_608) { "Config file is too large." }
    }

    /** Reads the whole stream as UTF-8, failing as soon as the config size limit is exceeded. */
    fun readLimited(stream: InputStream): String {
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(8_192)
        var total = 0
        while (true) {
            val bytesRead = stream.read(chunk)
            if (bytesRead < 0) break
            total += bytesRead
            // The check runs before the write, so the buffer never grows past the limit.
            require(total <= 8_388_608) { "Config file is too large." }
            out.write(chunk, 0, bytesRead)
        }
        return out.toString(Charsets.UTF_8.name())
    }

    /**
     * With encodeDefaults, fields still at their default values are written too, so they count in
     * the fingerprint.
     */
    val json = Json { encodeDefaults = true }
    val decoder = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    fun withFingerprint(config: TunnelConfig): TunnelConfig {
        val unsigned = config.copy(fingerprint = null)
        return unsigned.copy(fingerprint = fingerprint(unsigned))
    }
}
