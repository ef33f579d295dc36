/*
 * Works out how an Xray server's TLS certificate should be trusted. resolveTlsPin first tries a
 * handshake with default trust and hostname verification and returns SlowDnsIdleTransport in both
 * slots on success. When the failure's cause chain looks certificate-related, it repeats the
 * handshake through PermissiveTrustManager without hostname checks and hashes the leaf certificate
 * into a CertificatePin. The second slot becomes a PeerName only when the chain passes the
 * platform trust store and a DNS name matches the host. performHandshake owns socket setup, VPN
 * protection, DNS lookup, SNI and the 6-second timeouts.
 */
package app.tunnel2

import com.braroro.app.data.model.XrayConfig
import app.tunnel.DnsResolver
import app.tunnel.TunnelHelpers
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Resolves an SSL pin for Xray if the primary identity check fails.
 */
internal object XrayCertPinner {

    fun resolveTlsPin(config: XrayConfig): Resolution {
        try {
            val strictContext = SSLContext.getInstance("TLS").apply { init(null, null, null) }
            performHandshake(config, strictContext, true, SSLSocket::getSession)
            val pin = SlowDnsIdleTransport
            return Resolution(pin, pin)
        } catch (failure: Throwable) {
            // Walks at most 12 causes; e.g. a message containing "Trust anchor for certification
            // path not found" matches through its lowercased "trust anchor".
            val tlsFailure = generateSequence(failure) { it.cause }.take(12).any { cause ->
                cause is CertificateException ||
                cause is SSLPeerUnverifiedException ||
                CERT_ERROR_KEYWORDS.any { cause.message?.lowercase()?.contains(it) == true }
            }
            // Timeouts, refused connections and other non-certificate failures propagate
            // unchanged.
            if (!tlsFailure) throw failure

            val permissiveContext = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(PermissiveTrustManager(1)), SecureRandom())
            }

            val chain = performHandshake(config, permissiveContext, false) { socket ->
                socket.session.peerCertificates.filterIsInstance<X509Certificate>()
            }

            val leafCert = chain.firstOrNull()
                ?: throw IllegalStateException("Xray server did not provide a TLS certificate.")
            val digest = MessageDigest.getInstance("SHA-256").digest(leafCert.encoded)
            // Lowercase hex of the SHA-256 digest, 64 characters.
            val pin = CertificatePin(digest.joinToString("") { "%02x".format(it) })
            // An SNI override, an IP literal or an empty host leaves only the hash pin.
            val host = normalizedHost(config) ?: return Resolution(pin, pin)

            // Checks the chain against the platform's default trust store with auth type
            // "UNKNOWN"; any exception counts as unsigned.
            val signedCertificates = runCatching {
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    .apply { init(null as KeyStore?) }.trustManagers
                    .filterIsInstance<X509TrustManager>().first()
                    .checkServerTrusted(chain.toTypedArray(), "UNKNOWN")
            }.isSuccess

            // Type 2 entries are dNSName SANs; a null or failing lookup is treated as having no
            // names.
            val hostMatches = (runCatching { leafCert.subjectAlternativeNames }.getOrNull() ?: emptyList())
                .filter { (it.getOrNull(0) as? Int) == 2 }
                .mapNotNull { it.getOrNull(1) as? String }
                .any { nameMatchesHost(it, host) }

            val identifiedPin = if (signedCertificates && hostMatches) PeerName(host) else pin
            return Resolution(pin, identifiedPin)
        }
    }

    fun <T> performHandshake(
        config: XrayConfig,
        clientCtx: SSLContext,
        verifyHostname: Boolean,
        logic: (SSLSocket) -> T
    ): T {
        val serverName = TunnelHelpers.resolveServerName(config)
        return Socket().use { socket ->
            socket.soTimeout = 6_000
            // Protection runs only when both dispatchers are set, and a false or null result fails
            // with IllegalStateException.
            if (TunnelHelpers.primaryDispatcher != null && TunnelHelpers.fallbackDispatcher != null) {
                check(TunnelHelpers.primaryDispatcher?.invoke(socket) == true) { "VPN socket protection failed during TLS certificate check." }
            }
            // An empty or failed lookup falls back to InetSocketAddress(host, port), which
            // resolves the name itself.
            val address = runCatching { DnsResolver.resolve(config.host).firstOrNull() }.getOrNull()
            socket.connect(address?.let { InetSocketAddress(it, config.port) } ?: InetSocketAddress(config.host, config.port), 6_000)

            // autoClose true means closing the SSL socket also closes the underlying socket.
            val sslSocket = (clientCtx.socketFactory.createSocket(socket, serverName, config.port, true) as SSLSocket)
            sslSocket.use { ss ->
                ss.soTimeout = 6_000
                ss.sslParameters = ss.sslParameters.apply {
                    // SNIHostName rejects invalid names; runCatching then leaves SNI unset instead
                    // of failing.
                    runCatching { serverNames = listOf(SNIHostName(serverName)) }
                    if (verifyHostname) endpointIdentificationAlgorithm = "HTTPS"
                }
                ss.startHandshake()
                logic(ss)
            }
        }
    }

    fun normalizedHost(config: XrayConfig): String? {
        if (TunnelHelpers.parseSniHost(config.sni) != null) return null
        return config.host.trim().trim('.').lowercase()
            .takeIf { it.isNotEmpty() && ':' !in it && !IPV4_PATTERN.matches(it) }
    }

    /**
     * Matches a certificate DNS name against the host, allowing a single leading wildcard label.
     */
    private fun nameMatchesHost(pattern: String, host: String): Boolean {
        val normalizedPattern = pattern.trim().trim('.').lowercase()
        val normalizedHost = host.trim().trim('.').lowercase()
        if (normalizedPattern.isEmpty() || normalizedHost.isEmpty()) return false
        if (normalizedPattern == normalizedHost) return true
        if (!normalizedPattern.startsWith("*.")) return false
        // With "*.example.com", suffix is ".example.com": "a.example.com" matches (first dot at 1
        // = 13 - 12), "a.b.example.com" fails (1 ≠ 3), and "example.com" is too short.
        val suffix = normalizedPattern.substring(1)
        return normalizedHost.length > suffix.length &&
            normalizedHost.endsWith(suffix) &&
            normalizedHost.indexOf('.') == normalizedHost.length - suffix.length
    }

    private val IPV4_PATTERN = "^\\d{1,3}(\\.\\d{1,3}){3}$".toRegex()
    private val CERT_ERROR_KEYWORDS = listOf("certificate", "certpath", "hostname", "subject alternative", "trust anchor", "peer not authenticated")
}
