/*
 * Turns a TunnelConfig into a compact binary record, has NativeSecurity encrypt it bound to the
 * app's package name and signature digest, and emits it as a prefixed URL-safe Base64 link;
 * decryptConfig reverses the path. serializeConfig picks a format version from the features the
 * config uses and writes fields in a fixed order, adding newer fields only for higher versions.
 * encodeLink drops the first MAGIC.size bytes of the encrypted output, and decodeBytes puts MAGIC
 * back in their place, so both sides must share MAGIC. Both directions consult the
 * IntegrityChecker and zero their byte buffers in finally blocks.
 */
package app.config

import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.InjectMode
import com.braroro.app.data.model.TlsMode
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.data.model.XrayNetwork
import com.braroro.app.security.InvalidConfigException
import com.braroro.app.security.NativeSecurity
import java.io.DataOutputStream
import java.util.Base64

/**
 * The identity (package name and signature digest) and safety checks of this IntegrityChecker feed
 * both serializeConfig and decryptConfig.
 */
class TunnelConfigCodec(private val identity: IntegrityChecker) {

    /**
     * A non-null password selects password mode 2 in serializeConfig, and redacted marks the
     * exported copy as locked; failed integrity checks or encryption surface as
     * InvalidConfigException.
     */
    fun encodeLink(config: TunnelConfig, redacted: Boolean, password: CharArray?): String {
        val payload = serializeConfig(this, config, redacted, password)
        try {
            return "1FTnl." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.copyOfRange(MAGIC.size, payload.size))
        } finally {
            // Only the encrypted buffer is zeroed here; the returned String still carries the same
            // data in Base64 form.
            payload.fill(0)
        }
    }

    /** The name the backup and export jobs (StoreJob) use for [encodeLink]. */
    fun encode(config: TunnelConfig, redacted: Boolean, password: CharArray?): String = encodeLink(config, redacted, password)

    /**
     * decodeBytes runs outside the try, so a bad prefix throws InvalidConfigException, while an
     * oversized body or invalid Base64 throws IllegalArgumentException; failures inside the try
     * become a new InvalidConfigException without the original cause.
     */
    fun decryptConfig(raw: String, password: CharArray?): TunnelConfig {
        if (!identity.isCheckEnabled) throw InvalidConfigException()
        val payload = decodeBytes(raw)
        return try {
            NativeSecurity.decrypt(payload, identity.identity.packageName, identity.identity.signatureSha256, System.currentTimeMillis(), 129L, password).also {
                // blockRoot travels inside the encrypted config, so this check can only run once
                // the config has been decrypted.
                if (!identity.isSafeToRun(it.blockRoot)) throw InvalidConfigException()
            }
        } catch (e: Exception) {
            throw InvalidConfigException()
        } finally {
            payload.fill(0)
        }
    }

    companion object {
        /**
         * Never written into the link; encodeLink strips these bytes and decodeBytes restores them
         * before decryption.
         */
        private val MAGIC = byteArrayOf(0x31, 0x46, 0x54, 0x31)

        /**
         * The actual string encoding lives in TunnelFormat; these wrappers let the writes below
         * read as stream calls.
         */
        private fun DataOutputStream.writeString(value: String) = TunnelFormat.writeString(this, value)

        private fun DataOutputStream.writeNullableString(value: String?) = TunnelFormat.writeNullableString(this, value)

        @JvmStatic
        fun serializeConfig(codec: TunnelConfigCodec, config: TunnelConfig, redacted: Boolean, password: CharArray?): ByteArray {
            val packageName = codec.identity.identity.packageName
            val signatureDigest = codec.identity.identity.signatureSha256

            // Rejection happens before anything is written or encrypted.
            if (!codec.identity.isSafeToRun(config.blockRoot)) throw InvalidConfigException()
            
            // locked is set on a copy, leaving the caller's config unchanged.
            val exportConfig = config.copy(locked = redacted)
            // The first matching branch wins, e.g. slowDns with type SSH gives 6, slowDns with
            // another type gives 7, XHTTP without slowDns gives 5, REALITY alone gives 4, and a
            // plain SSH config gives 3; versions 6 and 7 write the same fields here.
            val version = when {
                exportConfig.slowDns != null && exportConfig.type != ConfigType.SSH -> 7
                exportConfig.slowDns != null || exportConfig.inject?.mode == InjectMode.SLOWDNS -> 6
                exportConfig.xray?.run { 
                    (network == XrayNetwork.XHTTP || network == XrayNetwork.HTTPUPGRADE || mode != null) 
                } == true -> 5
                exportConfig.xray?.run { 
                    security == TlsMode.REALITY || network == XrayNetwork.RAW || 
                    !flow.isNullOrBlank() || !fingerprint.isNullOrBlank() || 
                    !realityPublicKey.isNullOrBlank() || shortId != null || spiderX != null 
                } == true -> 4
                else -> 3
            }

            // wipeAndReset runs in the finally block after toByteArray, and also when a write or
            // the size check throws.
            val output = WipeableOutputStream()
            val payload = try {
                DataOutputStream(output).use { stream ->
                    stream.write(TunnelFormat.magic)
                    stream.writeByte(version)
                    stream.writeString(exportConfig.id)
                    stream.writeString(exportConfig.name)
                    stream.writeLong(exportConfig.createdAt)
                    stream.writeNullableString(exportConfig.message)
                    // -1 marks a config without field locks.
                    stream.writeInt(exportConfig.fieldLocks?.mask ?: -1)
                    
                    stream.writeBoolean(exportConfig.ssh != null)
                    exportConfig.ssh?.let {
                        stream.writeString(it.host)
                        stream.writeInt(it.port)
                        stream.writeString(it.username)
                        stream.writeString(it.password)
                    }

                    stream.writeBoolean(exportConfig.inject != null)
                    exportConfig.inject?.let {
                        // Enums are stored by ordinal, so reordering enum constants changes how
                        // existing links decode.
                        stream.writeByte(it.mode.ordinal)
                        stream.writeNullableString(it.payload)
                        stream.writeNullableString(it.proxyHost)
                        // -1 marks an absent proxy port.
                        stream.writeInt(it.proxyPort ?: -1)
                        stream.writeNullableString(it.sni)
                        stream.writeNullableString(it.wildcardHost)
                    }

                    stream.writeBoolean(exportConfig.dns != null)
                    exportConfig.dns?.let {
                        stream.writeString(it.primary)
                        stream.writeString(it.secondary)
                    }

                    stream.writeBoolean(exportConfig.xray != null)
                    exportConfig.xray?.let {
                        stream.writeByte(it.protocol.ordinal)
                        stream.writeString(it.host)
                        stream.writeInt(it.port)
                        stream.writeNullableString(it.uuid)
                        stream.writeNullableString(it.password)
                        stream.writeByte(it.security.ordinal)
                        stream.writeByte(it.network.ordinal)
                        stream.writeNullableString(it.path)
                        stream.writeNullableString(it.serviceName)
                        stream.writeNullableString(it.sni)
                        stream.writeNullableString(it.hostHeader)
                        stream.writeNullableString(it.wildcardHost)
                        stream.writeBoolean(it.allowInsecure)
                        stream.writeNullableString(it.alpn)
                        // These gates match the version rules above, so a version-3 link omits the
                        // Reality-related fields entirely.
                        if (version >= 4) {
                            stream.writeNullableString(it.flow)
                            stream.writeNullableString(it.fingerprint)
                            stream.writeNullableString(it.realityPublicKey)
                            stream.writeNullableString(it.shortId)
                            stream.writeNullableString(it.spiderX)
                        }
                        if (version >= 5) stream.writeNullableString(it.mode)
                    }

                    // A non-null slowDns always yields version 6 or 7, so its data is never
                    // dropped by this gate.
                    if (version >= 6) {
                        stream.writeBoolean(exportConfig.slowDns != null)
                        exportConfig.slowDns?.let {
                            stream.writeString(it.resolver)
                            stream.writeString(it.nameserver)
                            stream.writeString(it.publicKey)
                            stream.writeByte(it.recordType.ordinal)
                        }
                    }
                }
                output.toByteArray().also {
                    // The limit is 4 MiB; this throws IllegalArgumentException, not
                    // InvalidConfigException, because it sits outside the encryption try.
                    if (it.size > 4194304) throw IllegalArgumentException("Config payload is too large.")
                }
            } finally {
                output.wipeAndReset()
            }

            // A password takes precedence: password plus redacted still gives mode 2.
            val passwordMode = if (password != null) 2 else if (redacted) 1 else 0

            try {
                // Header values come from config, not exportConfig; a missing expiredAt is passed
                // as -1.
                return NativeSecurity.encrypt(
                    payload, packageName, signatureDigest,
                    config.version, 129L,
                    config.createdAt, config.expiredAt ?: -1L,
                    config.type.ordinal, passwordMode,
                    config.blockRoot, password, false
                )
            } catch (e: Exception) {
                throw InvalidConfigException()
            } finally {
                // The plaintext record is zeroed whether encryption succeeds or fails.
                payload.fill(0)
            }
        }

        @JvmStatic
        fun decodeBytes(raw: String): ByteArray {
            val trimmed = raw.trim()
            val body = when {
                trimmed.startsWith("1FTnl.") -> trimmed.removePrefix("1FTnl.")
                trimmed.startsWith("1ftunnel://1FTnl/") -> trimmed.removePrefix("1ftunnel://1FTnl/")
                trimmed.startsWith("1FT1.") -> trimmed.removePrefix("1FT1.")
                trimmed.startsWith("1ftunnel://1FT1/") -> trimmed.removePrefix("1ftunnel://1FT1/")
                else -> throw InvalidConfigException()
            }
            // Checked before decoding, so at most 393216 characters, which decode to no more than
            // 294912 bytes; require throws IllegalArgumentException.
            require(body.length <= 393216)
            // The URL-safe decoder accepts input with or without padding but rejects the standard
            // '+' and '/' characters.
            val bytes = Base64.getUrlDecoder().decode(body)
            // copyOf zero-extends MAGIC to the full length, then the decoded body fills the rest,
            // e.g. 10 decoded bytes give a 14-byte array.
            val full = MAGIC.copyOf(MAGIC.size + bytes.size)
            System.arraycopy(bytes, 0, full, MAGIC.size, bytes.size)
            return full
        }
    }
}
