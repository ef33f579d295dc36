/*
 * Checks a TunnelConfig before use and collects every problem as a user-facing message, rather
 * than stopping at the first failure. It runs general checks first (version, name, expiry,
 * checksum), then the branch for the config's type (SSH, or VMess, VLESS and Trojan over Xray),
 * then SlowDNS consistency and field checks. It returns a ValidationResult holding the messages
 * and a flag that is true only when none were added. The only state kept between calls is the
 * precompiled Base64 pattern, which is read-only.
 */
package app.tunnel

import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.InjectMode
import com.braroro.app.data.model.TlsMode
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.data.model.XrayNetwork
import com.braroro.app.data.model.XrayProtocol
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.security.MessageDigest
import java.util.Base64

object ConfigValidator {

    /**
     * The character class is the URL-safe Base64 alphabet, and up to two trailing '=' are allowed.
     * Because the pattern is used with matches(), the whole string must fit: "ab-_==" passes, but
     * "ab+c" fails on the standard-alphabet '+'.
     */
    private val base64Pattern = Regex("[A-Za-z0-9_-]+={0,2}")

    /**
     * No check returns early, so a config with several faults reports all of them, in the order
     * the checks run below.
     */
    fun validate(config: TunnelConfig): ValidationResult {
        val errors = mutableListOf<String>()
    
        // Only version 1 is accepted, but the remaining checks still run so the user sees every
        // other issue too.
        if (config.version != 1) {
            errors += "This config version is not supported by this app."
        }
    
        if (config.name.isBlank()) {
            errors += "Config name is required."
        }
    
        // The expiry is compared with the current clock in epoch milliseconds. A null expiry never
        // expires, and a value equal to now still passes because the comparison is strict.
        if (config.expiredAt != null && config.expiredAt < System.currentTimeMillis()) {
            errors += "Config has expired."
        }
    
        // A missing checksum skips verification. The checksum is cleared before fingerprinting so
        // that the stored value is not part of its own input.
        config.checksum?.let { encodedChecksum ->
            val unsignedConfig = config.copy(checksum = null)
            val expectedChecksum = ConfigUtils.fingerprint(unsignedConfig)
    
            if (encodedChecksum != expectedChecksum) {
                // When blockRoot is true, only a match with the full fingerprint is accepted.
                if (config.blockRoot) {
                    errors += "Config checksum does not match. The config may have been edited manually."
                } else {
                    // Also accept a checksum computed without the blockRoot field
                    val json = ConfigUtils.json
                    // The fallback serialises the unsigned config with the shared ConfigUtils.json
                    // instance, so the field layout matches the rest of the app.
                    val fields = json.encodeToJsonElement(
                        TunnelConfig.serializer(),
                        unsignedConfig.copy(checksum = null)
                    ).jsonObject
                    // Only the top-level "blockRoot" key is removed; nested objects are left
                    // untouched.
                    val withoutBlockRoot = JsonObject(fields.filterKeys { it != "blockRoot" })
                    val encoded = json.encodeToString(JsonObject.serializer(), withoutBlockRoot)
                    val digest = MessageDigest.getInstance("SHA-256")
                        .digest(encoded.toByteArray(Charsets.UTF_8))
                    // Each digest byte becomes two lowercase hex characters, so the 32-byte
                    // SHA-256 result is compared as a 64-character string.
                    val checksumWithoutBlockRoot = digest.joinToString("") { "%02x".format(it) }

                    if (encodedChecksum != checksumWithoutBlockRoot) {
                        errors += "Config checksum does not match. The config may have been edited manually."
                    }
                }
            }
        }
    
        when (config.type) {
        
            ConfigType.SSH -> {
            
                val ssh = config.ssh
            
                if (ssh == null) {
                    errors += "SSH data is required."
                } else {
                
                    if (ssh.host.isBlank()) {
                        errors += "SSH host is required."
                    }
                
                    // The range is inclusive, so 1 and 65535 pass while 0 and 65536 fail.
                    if (ssh.port !in 1..65535) {
                        errors += "SSH port must be between 1 and 65535."
                    }
                
                    if (ssh.username.isBlank()) {
                        errors += "SSH username is required."
                    }
                
                    if (ssh.password.isBlank()) {
                        errors += "SSH password is required."
                    }
                
                    val inject = config.inject
                
                    if (inject != null) {
                    
                        // PROXY mode always goes through a proxy, while PROXY_SNI only does when a
                        // payload is present. For example, PROXY_SNI with a blank payload skips
                        // both proxy host and port checks, but still needs an SNI.
                        val hasProxy =
                            inject.mode == InjectMode.PROXY ||
                            (inject.mode == InjectMode.PROXY_SNI && !inject.payload.isNullOrBlank())
                    
                        if (hasProxy && inject.proxyHost.isNullOrBlank()) {
                            errors += "Proxy host is required for proxy mode."
                        }
                    
                        if (
                            hasProxy &&
                            inject.proxyPort !in 1..65535
                        ) {
                            errors += "Proxy port must be between 1 and 65535."
                        }
                    
                        if (
                            inject.mode == InjectMode.PROXY_SNI &&
                            inject.sni.isNullOrBlank()
                        ) {
                            errors += "SNI is required for Proxy + SNI mode."
                        }
                    
                        // Which modes need a payload is decided by InjectMode.requiresPayload, not
                        // here.
                        if (
                            inject.mode.requiresPayload() &&
                            inject.payload.isNullOrBlank()
                        ) {
                            errors += "Payload is required for inject mode."
                        }
                    }
                }
            }
        
            ConfigType.VMESS,
            ConfigType.VLESS,
            ConfigType.TROJAN -> {
            
                val xray = config.xray
            
                if (xray == null) {
                    errors += "Xray data is required."
                } else {
                
                    if (xray.host.isBlank()) {
                        errors += "Xray host is required."
                    }
                
                    if (xray.port !in 1..65535) {
                        errors += "Xray port must be between 1 and 65535."
                    }
                
                    // The type and protocol are compared by enum constant name, so
                    // ConfigType.VLESS must pair with XrayProtocol.VLESS. This relies on both
                    // enums using identical names.
                    if (config.type.name != xray.protocol.name) {
                        errors += "Config type and Xray protocol do not match."
                    }
                
                    if (
                        xray.protocol in setOf(
                            XrayProtocol.VMESS,
                            XrayProtocol.VLESS
                        ) &&
                        xray.uuid.isNullOrBlank()
                    ) {
                        errors += "A UUID or ID is required for VMess and VLESS."
                    }
                
                    if (
                        xray.protocol == XrayProtocol.TROJAN &&
                        xray.password.isNullOrBlank()
                    ) {
                        errors += "Password is required for Trojan."
                    }
                
                    // A null path is treated as empty, which fails startsWith, so these three
                    // transports effectively require a path.
                    if (
                        xray.network in setOf(
                            XrayNetwork.WS,
                            XrayNetwork.XHTTP,
                            XrayNetwork.HTTPUPGRADE
                        ) &&
                        !(xray.path ?: "").startsWith("/")
                    ) {
                        errors += "Path must start with /."
                    }
                
                    if (
                        xray.network == XrayNetwork.GRPC &&
                        xray.serviceName.isNullOrBlank()
                    ) {
                        errors += "gRPC service name is required."
                    }
                
                    // REALITY is only accepted for VLESS over RAW or gRPC, with a server name, a
                    // 32-byte public key, a fingerprint and a well-formed short ID.
                    if (xray.security == TlsMode.REALITY) {
                    
                        if (xray.protocol != XrayProtocol.VLESS) {
                            errors += "REALITY is currently supported for VLESS only."
                        }
                    
                        if (
                            xray.network !in setOf(
                                XrayNetwork.RAW,
                                XrayNetwork.GRPC
                            )
                        ) {
                            errors += "REALITY requires RAW or gRPC transport."
                        }
                    
                        if (xray.sni.isNullOrBlank()) {
                            errors += "REALITY server name is required."
                        }
                    
                        val publicKey =
                            xray.realityPublicKey.orEmpty()
                    
                        // A valid key must be non-blank, URL-safe Base64, and decode to exactly 32
                        // bytes. Any decoder exception is caught by runCatching and counts as
                        // invalid.
                        val publicKeyValid =
                            publicKey.isNotBlank() &&
                            base64Pattern.matches(publicKey) &&
                            runCatching {
                            
                                // The key is cut at its first '=' and then padded back up to a
                                // multiple of 4. For example, a 43-character key gives (4 - 3) % 4
                                // = 1, so one '=' is added, making 44 characters that decode to 32
                                // bytes.
                                val padded =
                                    publicKey.substringBefore('=') +
                                    "=".repeat((4 - publicKey.substringBefore('=').length % 4) % 4)
                            
                                Base64.getUrlDecoder().decode(padded).size == 32
                            
                            }.getOrDefault(false)
                    
                        if (!publicKeyValid) {
                            errors += "A valid REALITY public key is required."
                        }
                    
                        if (xray.fingerprint.isNullOrBlank()) {
                            errors += "REALITY fingerprint is required."
                        }
                    
                        val shortId = xray.shortId.orEmpty()
                    
                        // An empty short ID is allowed. Otherwise it must be at most 16
                        // characters, even in length and hexadecimal in either case: "abcd"
                        // passes, while "abc" fails for odd length.
                        val shortIdValid =
                            shortId.isEmpty() ||
                            (
                                shortId.length <= 16 &&
                                shortId.length % 2 == 0 &&
                                shortId.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
                            )
                    
                        if (!shortIdValid) {
                            errors += "REALITY short ID must be even-length hexadecimal with at most 16 characters."
                        }
                    
                        // A null or blank Spider X is replaced with "/" and so passes; any other
                        // value must start with '/'.
                        if (!xray.spiderX.orEmpty().ifBlank { "/" }.startsWith('/')) {
                            errors += "REALITY Spider X must start with /."
                        }
                    }
                
                    // Flow is only checked when one is set, and "xtls-rprx-vision" is the only
                    // accepted value.
                    if (
                        !xray.flow.isNullOrBlank()
                    ) {
                    
                        if (xray.flow != "xtls-rprx-vision") {
                            errors += "Unsupported VLESS flow."
                        }
                    
                        // Vision needs VLESS over RAW. Any other combination is rejected, even
                        // when the flow name itself is valid.
                        if (
                            xray.protocol != XrayProtocol.VLESS ||
                            xray.network != XrayNetwork.RAW
                        ) {
                            errors += "XTLS Vision requires VLESS with RAW transport."
                        }
                    
                        if (
                            xray.security !in setOf(
                                TlsMode.TLS,
                                TlsMode.REALITY
                            )
                        ) {
                            errors += "XTLS Vision requires TLS or REALITY security."
                        }
                    }
                }
            }
        }
    
        // For SSH, a SlowDNS block must be present exactly when the inject mode is SLOWDNS. For
        // example, slowDns set with a null inject compares true with false and fails.
        if (config.type == ConfigType.SSH) {
        
            val slowDnsConsistent =
                (config.slowDns != null) ==
                (config.inject?.mode == InjectMode.SLOWDNS)
        
            if (!slowDnsConsistent) {
                errors += "Invalid SlowDNS settings."
            }
        
        } else {
        
            // For Xray types, the SLOWDNS inject mode is rejected, and so is a SlowDNS block
            // combined with any inject settings.
            if (
                config.inject?.mode == InjectMode.SLOWDNS ||
                (config.slowDns != null && config.inject != null)
            ) {
                errors += "Invalid SlowDNS settings."
            }
        
            // TunnelHelpers.checkXrayForSlowDns returns a message to add, or null when the Xray
            // settings suit SlowDNS.
            config.slowDns?.let { _ ->
                config.xray?.let { xray ->
                    TunnelHelpers.checkXrayForSlowDns(xray)?.let { errors += it }
                }
            }
        }
    
        // These field checks run for every config type that has a SlowDNS block. buildList gathers
        // the messages, which are then appended in one step.
        config.slowDns?.let { dns ->
        
            errors += buildList {
            
                if (
                    !TunnelHelpers.isValidSlowDnsResolver(
                        dns.resolver
                    )
                ) {
                    add("Invalid SlowDNS resolver.")
                }
            
                if (
                    !TunnelHelpers.isValidDomain(
                        dns.nameserver
                    )
                ) {
                    add("Invalid SlowDNS nameserver domain.")
                }
            
                if (
                    !TunnelHelpers.isValidSlowDnsPublicKey(
                        dns.publicKey
                    )
                ) {
                    add("SlowDNS public key must contain 64 hexadecimal characters.")
                }
            }
        }
    
        // The messages are copied into a new list, and the flag is true only when no check added
        // anything.
        return ValidationResult(
            ArrayList<Any?>(errors),
            errors.isEmpty()
        )
    }
}
