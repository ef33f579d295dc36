/*
 * Launches and supervises an Xray core binary as a child process that serves a SOCKS5 proxy on
 * loopback. start() can first bring up a SlowDNS transport and point Xray at its local port. It
 * then builds a JSON config with buildConfig, after an optional certificate check by
 * verifyTlsCertificate, and writes it with owner-only permissions. Next it spawns the process,
 * hands its output to a TaskRunner log thread, and polls the port with waitForProxy until the
 * proxy answers. Mutable fields are guarded by lock, and a generation counter bumped by both
 * start() and stop() lets a superseded start() notice and abandon its work.
 */
package app.tunnel2

import app.tunnel.TaskRunner
import android.os.Build
import com.braroro.app.data.model.AppSettings
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.TlsMode
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.data.model.XrayConfig
import com.braroro.app.data.model.XrayNetwork
import com.braroro.app.data.model.XrayProtocol
import com.braroro.app.nativebridge.HevSocks5Tunnel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import app.AppServices
import app.tunnel.TunnelStatusLog
import app.tunnel.DnsResolver
import app.tunnel.TunnelHelpers
import app.tunnel.describeExitCode
import app.tunnel.exitCodeOrNull
import kotlinx.coroutines.flow.first
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The instance name picks the runtime subdirectory, xray/<name> under filesDir or plain xray when
 * null, so separate instances keep separate config files.
 */
class XrayCore(val instanceName: String?) {

    /**
     * Monitor for process, logThread, slowDnsTunnel, generation, startState and ready. In this
     * class it is held only for short field reads and updates, not across process waits or SlowDNS
     * connects.
     */
    @JvmField
    val lock = Any()
    /**
     * Set only after start() confirms its generation is still current; stop() swaps it to null.
     */
    @JvmField
    var process: Process? = null
    /**
     * stop() interrupts this thread inside the lock and then joins it for up to 250 ms outside the
     * lock.
     */
    var logThread: Thread? = null
    /**
     * Stored before connect() so that a concurrent stop() can cancel a SlowDNS handshake that is
     * still in progress.
     */
    var slowDnsTunnel: SlowDnsTransport? = null
    // generation guards against stale callbacks from a cancelled start().
    var generation: Long = 0
    /**
     * Reset to null at each start(); after a failed readiness wait its message is appended to the
     * failure text.
     */
    @JvmField
    var startState: LogEntry? = null
    /**
     * False throughout startup and set to true only after the proxy answered and the process was
     * still alive.
     */
    @JvmField
    var ready = false
    /**
     * Its lastNotified collection is cleared at each start(), synchronized on that collection
     * rather than on lock.
     */
    @JvmField
    val recentLog = NotificationThrottle(0)

    /**
     * Takes both references in one locked snapshot, then checks them outside the lock. A run with
     * SlowDNS counts as running only while that transport is also active.
     */
    fun isRunning(): Boolean {
        val (currentProcess, currentSlowDns) = synchronized(lock) { Pair(process, slowDnsTunnel) }
        return currentProcess != null && isAlive(currentProcess) && (currentSlowDns == null || currentSlowDns.isActive)
    }

    /**
     * True only if no stop() or later start() has bumped the counter since the caller captured
     * value.
     */
    fun isCurrentGeneration(value: Long): Boolean = synchronized(lock) { value == generation }

    /**
     * Since runCatching and getOrElse are inline, each return TunnelFailure inside the block exits
     * start() directly and skips the outer getOrElse. Only thrown exceptions reach that handler.
     */
    fun start(config: TunnelConfig, logger: TunnelStatusLog): TunnelResult {
        val xray = config.xray ?: return TunnelFailure("Xray data is required.")
        // stop() bumps generation, and the block below bumps it again, so this attempt claims a
        // value no earlier caller holds.
        stop()
        synchronized(recentLog.lastNotified) { recentLog.lastNotified.clear() }
        val myGeneration = synchronized(lock) {
            startState = null
            ready = false
            generation += 1
            generation
        }
        return runCatching {
            // The core ships as a native library so it lands in an executable directory;
            // setExecutable(true, false) grants execute to every user class.
            val binary = File(AppServices.appContext.applicationInfo.nativeLibraryDir, "libxray.so")
            if (!binary.exists()) return TunnelFailure("Xray binary is not packaged for this device ABI.")
            binary.setExecutable(true, false)
            // SlowDNS is not used for SSH profiles here.
            val slowDns = config.slowDns?.takeIf { config.type != ConfigType.SSH }
            // Without SlowDNS the profile is used as given. Otherwise Xray is pointed at the
            // transport's local port.
            val runtimeConfig = if (slowDns == null) config else {
                val tunnel = SlowDnsTransport()
                synchronized(lock) {
                    // A stop() between claiming the generation and here means cancellation. The
                    // tunnel is not connected yet, so there is nothing to tear down.
                    if (myGeneration != generation) return TunnelFailure("Xray start was cancelled.")
                    slowDnsTunnel = tunnel
                }
                val port = try {
                    tunnel.connect(slowDns, logger)
                } catch (exception: Exception) {
                    // Cancels the transport directly, because a newer start() may already have
                    // replaced slowDnsTunnel.
                    tunnel.cancel()
                    if (isCurrentGeneration(myGeneration)) stop()
                    val rawMessage = exception.message.orEmpty()
                    // Messages starting with "SlowDNS connection failed." are widened into a hint
                    // listing likely causes. Other SlowDNS messages pass through unchanged, and
                    // anything else goes through describeError.
                    val message = if (rawMessage.startsWith("SlowDNS connection failed.")) {
                        "SlowDNS connection failed. The server may not support SlowDNS Xray, " +
                            "the Xray route may be off, or the resolver is blocked."
                    } else if (rawMessage.startsWith("SlowDNS")) {
                        rawMessage
                    } else {
                        describeError(exception)
                    }
                    return TunnelFailure(message)
                }
                // The connect can take a while, so a stop() may have arrived meanwhile; that
                // stop() already cleared the field, so this attempt cancels its own tunnel.
                if (!isCurrentGeneration(myGeneration)) {
                    tunnel.cancel()
                    return TunnelFailure("Xray start was cancelled.")
                }
                val hostHeader = xray.hostHeader?.takeIf { it.isNotBlank() } ?: xray.host
                val sni = if (xray.security == TlsMode.REALITY && xray.sni.isNullOrBlank()) xray.host else xray.sni
                config.copy(xray = xray.copy(host = "127.0.0.1", port = port, hostHeader = hostHeader, sni = sni))
            }
            // mkdirs() is a no-op when the directory already exists.
            val runtimeDir = File(AppServices.appContext.filesDir, instanceName?.let { "xray/$it" } ?: "xray").apply { mkdirs() }
            // XRAY_LOCATION_ASSET below points the core at these files in runtimeDir.
            copyAsset(runtimeDir, "geoip.dat")
            copyAsset(runtimeDir, "geosite.dat")
            // Binding port 0 on loopback lets the system pick a free port. The socket is closed at
            // once so Xray can bind that port for its inbound.
            val localPort = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { it.localPort }
            val configFile = File(runtimeDir, "config.json")
            // Removes any config left by an earlier run before the new one is written.
            configFile.wipe()
            // The certificate check runs only for a direct TLS profile with allowInsecure set. A
            // failure aborts start() through a non-local return from the getOrElse lambda.
            val pinSource = if (slowDns == null && xray.security == TlsMode.TLS && xray.allowInsecure) {
                logger.logInfo("checking Xray TLS compatibility automatically.")
                runCatching { verifyTlsCertificate(xray, logger) }
                    .getOrElse { exception ->
                        return TunnelFailure("Unable to verify the Xray server TLS certificate: ${describeError(exception)}")
                    }
            } else {
                null
            }
            val content = buildConfig(runtimeConfig, localPort, pinSource, resolveHost = slowDns == null)
            // The config holds raw credentials, so it is written with owner-only
            // permissions and wiped once startup is over.
            writeSecureFile(configFile, content)
            try {
                // Checked again after the slow config and certificate work, so a cancelled attempt
                // never spawns a process.
                if (!isCurrentGeneration(myGeneration)) return TunnelFailure("Xray start was cancelled.")
                val protocolName = xray.protocol.name.lowercase(Locale.ROOT)
                logger.logInfo("xray starting $protocolName.")
                // redirectErrorStream merges stderr into stdout, so the single log thread reads
                // both streams.
                val nextProcess = ProcessBuilder(binary.absolutePath, "run", "-config", configFile.absolutePath)
                    .directory(runtimeDir)
                    .redirectErrorStream(true).also {
                        it.environment()["XRAY_LOCATION_ASSET"] = runtimeDir.absolutePath
                        it.environment()["XRAY_LOCATION_CONFIG"] = runtimeDir.absolutePath
                    }.start()
                // Publishing the process under the same lock as the generation check means a
                // concurrent stop() either finds the process and destroys it, or this block sees
                // the bumped generation and destroys it here.
                synchronized(lock) {
                    if (myGeneration != generation) {
                        runCatching { nextProcess.destroy() }
                        return TunnelFailure("Xray start was cancelled.")
                    }
                    process = nextProcess
                    // The log reader classifies the core's lines and reports its errors, during the start
                    // and after it (TaskRunner kind 5).
                    logThread = Thread(TaskRunner(nextProcess, this, logger, 5)).apply {
                        name = "1ftunnel-xray-log"
                        isDaemon = true
                        start()
                    }
                }
                logger.logInfo("xray process started.")
                // False means the process exited, the 8 s deadline passed, or the thread was
                // interrupted.
                if (!waitForProxy(nextProcess, localPort, logger)) {
                    exitCodeOrNull(nextProcess)?.let { logger.logWarning("Xray core exited during startup (${describeExitCode(it)}).") }
                    // Read before stop(), which does not touch startState; a blank message adds
                    // nothing to the failure text.
                    val failure = synchronized(lock) { startState?.message }.orEmpty()
                    stop()
                    return TunnelFailure("Xray local proxy did not become ready.${if (failure.isBlank()) "" else "\n$failure"}")
                }
                // The proxy may answer just before the core exits, so liveness is checked again
                // before reporting success.
                if (!isAlive(nextProcess)) {
                    stop()
                    return TunnelFailure("Xray stopped during local startup.")
                }
                // From here on the log reader reports the core's errors as a connection issue.
                synchronized(lock) { ready = true }
                logger.logInfo("xray local proxy ready.")
                logger.logInfo("xray connected.")
                // The name carries the lowercased protocol, for example xray-vless, and localPort
                // is the SOCKS inbound chosen above.
                TunnelSuccess("xray-$protocolName", localPort, HevSocks5Tunnel.isAvailable(), 0)
            } finally {
                // Runs on every exit from the try, whether success, failure or cancellation.
                configFile.wipe()
            }
        }.getOrElse { exception ->
            if (isCurrentGeneration(myGeneration)) stop()
            TunnelFailure(describeError(exception))
        }
    }

    /**
     * Bumping generation first makes any in-flight start() fail its next isCurrentGeneration
     * check. The fields are cleared inside the lock and the objects are shut down afterwards.
     */
    fun stop() {
        val (previousProcess, previousLogThread, previousSlowDns) = synchronized(lock) {
            generation += 1
            logThread?.interrupt()
            val savedState = Triple(process, logThread, slowDnsTunnel)
            process = null; logThread = null; slowDnsTunnel = null
            savedState
        }
        // destroy/wait/join run outside the lock so isRunning() doesn't wait on them.
        previousProcess?.apply {
            // Example: a core that ignores destroy() is polled 12 times 100 ms apart, about 1.2 s,
            // before it is forced.
            runCatching { destroy() }
            var exited = false
            // The loop has no break. Once exited is set, the remaining passes skip the sleep and
            // end at once.
            repeat(12) {
                if (!isAlive(this)) {
                    exited = true
                } else {
                    runCatching { Thread.sleep(100) }
                }
            }
            if (!exited && isAlive(this)) {
                // destroyForcibly() is only available from API 26 on Android; older levels call
                // destroy() a second time instead.
                runCatching { if (Build.VERSION.SDK_INT >= 26) destroyForcibly() else destroy().let { Unit } }
            }
        }
        // Cancelling the transport also ends any connect() still running in a start() that is
        // being superseded.
        previousSlowDns?.cancel()
        // Failures from join() and wiping are swallowed, so stop() itself does not throw on them.
        previousLogThread?.let { runCatching { it.join(250) } }
        runCatching {
            // Builds the same path start() uses, so a stop() arriving mid-start also removes the
            // config file.
            val childDirName = instanceName?.let { "xray/$it" } ?: "xray"
            File(AppServices.appContext.filesDir, "$childDirName/config.json").wipe()
        }
    }

    companion object {
        val json = Json { ignoreUnknownKeys = true }

        /**
         * Sync makes the bytes reach storage before the core reads the file. Clearing read and
         * write for everyone and then granting them to the owner alone leaves the file owner-only.
         * Zeroing the byte array clears this copy of the text, not the caller's String.
         */
        @Throws(IOException::class)
        fun writeSecureFile(file: File, text: String) {
            val bytes = text.toByteArray(Charsets.UTF_8)
            try {
                file.outputStream().use {
                    it.write(bytes)
                    it.fd.sync()
                }
                file.setReadable(false, false)
                file.setWritable(false, false)
                file.setReadable(true, true)
                file.setWritable(true, true)
            } finally {
                bytes.fill(0)
            }
        }

        /**
         * Settings are read by blocking on the first value of the settings flow. Any failure falls
         * back to default AppSettings, so config building does not fail on a settings error.
         */
        fun buildConfig(config: TunnelConfig, port: Int, pinSource: PinSource?, resolveHost: Boolean): String {
            val settings = runCatching { runBlocking { AppServices.settingsRepository.settingsFlow.first() as AppSettings } }.getOrDefault(AppSettings())
            // The address comes from DnsResolver's first result only when resolveHost is set and
            // the resolver is enabled. A lookup failure or empty result gives null, and address
            // then falls back to the host name.
            val resolvedAddress = if (resolveHost && DnsResolver.isEnabled()) {
                config.xray?.host?.takeIf { it.isNotBlank() }?.let { host ->
                    runCatching { DnsResolver.resolve(host).firstOrNull()?.hostAddress }.getOrNull()
                }
            } else {
                null
            }
            val xray = requireNotNull(config.xray)
            // UDP to port 443 (QUIC) goes to the block outbound.
            val routingRules = listOf(
                JsonObject(
                    mapOf(
                        "type" to JsonPrimitive("field"),
                        "network" to JsonPrimitive("udp"),
                        "port" to JsonPrimitive(443),
                        "outboundTag" to JsonPrimitive("block"),
                    ),
                ),
            )
            val address = resolvedAddress?.takeIf { it.isNotBlank() } ?: xray.host
            val sni = xray.sni?.takeIf { it.isNotBlank() } ?: xray.host
            // Only WS over TLS with an sni that TunnelHelpers.parseSniHost accepts uses the
            // trimmed sni verbatim; every other case takes TunnelHelpers.resolveServerName.
            val tlsServerName = if (xray.network == XrayNetwork.WS && xray.security == TlsMode.TLS &&
                TunnelHelpers.parseSniHost(xray.sni) != null
            ) {
                xray.sni!!.trim()
            } else {
                TunnelHelpers.resolveServerName(xray)
            }
            return json.encodeToString(
                JsonObject.serializer(),
                JsonObject(buildMap<String, JsonElement> {
                    put("log", JsonObject(mapOf("loglevel" to JsonPrimitive("warning"))))
                    // The dns block is omitted when the settings give no servers.
                    settings.effectiveDnsServers().takeIf { it.isNotEmpty() }?.let { servers ->
                        put("dns", JsonObject(mapOf("servers" to JsonArray(servers.map { JsonPrimitive(it) }))))
                    }
                    // Every other request is left to the default outbound.
                    put("routing", JsonObject(mapOf(
                        "domainStrategy" to JsonPrimitive("AsIs"),
                        "rules" to JsonArray(routingRules),
                    )))
                    // Single loopback SOCKS inbound without auth, with UDP enabled and sniffing
                    // over HTTP, TLS and QUIC. Its port is the one waitForProxy probes.
                    put("inbounds", JsonArray(listOf(JsonObject(mapOf(
                        "tag" to JsonPrimitive("socks-in"),
                        "listen" to JsonPrimitive("127.0.0.1"),
                        "port" to JsonPrimitive(port),
                        "protocol" to JsonPrimitive("socks"),
                        "settings" to JsonObject(mapOf(
                            "auth" to JsonPrimitive("noauth"),
                            "udp" to JsonPrimitive(true),
                            "ip" to JsonPrimitive("127.0.0.1"),
                        )),
                        "sniffing" to JsonObject(mapOf(
                            "enabled" to JsonPrimitive(true),
                            "destOverride" to JsonArray(listOf(JsonPrimitive("http"), JsonPrimitive("tls"), JsonPrimitive("quic"))),
                        )),
                    )))))
                    // The proxy outbound comes first and so serves as the default; block is the
                    // target of the UDP 443 rule.
                    put("outbounds", JsonArray(listOf(
                        JsonObject(mapOf(
                            "tag" to JsonPrimitive("proxy"),
                            "protocol" to JsonPrimitive(xray.protocol.name.lowercase(Locale.ROOT)),
                            "settings" to when (xray.protocol) {
                                // VMess gets alterId 0 with security auto. A missing uuid becomes
                                // an empty id.
                                XrayProtocol.VMESS -> JsonObject(mapOf("vnext" to JsonArray(listOf(JsonObject(mapOf(
                                    "address" to JsonPrimitive(address), "port" to JsonPrimitive(xray.port),
                                    "users" to JsonArray(listOf(JsonObject(mapOf(
                                        "id" to JsonPrimitive(xray.uuid.orEmpty()),
                                        "alterId" to JsonPrimitive(0),
                                        "security" to JsonPrimitive("auto"),
                                    )))),
                                ))))))
                                // VLESS always uses encryption none; flow is added only when
                                // non-blank.
                                XrayProtocol.VLESS -> JsonObject(mapOf("vnext" to JsonArray(listOf(JsonObject(mapOf(
                                    "address" to JsonPrimitive(address), "port" to JsonPrimitive(xray.port),
                                    "users" to JsonArray(listOf(JsonObject(buildMap<String, JsonElement> {
                                        put("id", JsonPrimitive(xray.uuid.orEmpty()))
                                        put("encryption", JsonPrimitive("none"))
                                        xray.flow?.takeIf { it.isNotBlank() }?.let { put("flow", JsonPrimitive(it)) }
                                    }))),
                                ))))))
                                // Trojan uses a servers list with a password instead of a vnext
                                // user.
                                XrayProtocol.TROJAN -> JsonObject(mapOf("servers" to JsonArray(listOf(JsonObject(mapOf(
                                    "address" to JsonPrimitive(address), "port" to JsonPrimitive(xray.port),
                                    "password" to JsonPrimitive(xray.password.orEmpty()),
                                ))))))
                            },
                            "streamSettings" to JsonObject(buildMap<String, JsonElement> {
                                // Each XrayNetwork value maps to its lowercase transport name; the
                                // matching settings block is chosen further down.
                                put(
                                    "network",
                                    JsonPrimitive(
                                        when (xray.network) {
                                            XrayNetwork.WS -> "ws"
                                            XrayNetwork.GRPC -> "grpc"
                                            XrayNetwork.RAW -> "raw"
                                            XrayNetwork.XHTTP -> "xhttp"
                                            XrayNetwork.HTTPUPGRADE -> "httpupgrade"
                                        },
                                    ),
                                )
                                put(
                                    "security",
                                    JsonPrimitive(
                                        when (xray.security) {
                                            TlsMode.TLS -> "tls"
                                            TlsMode.REALITY -> "reality"
                                            TlsMode.NONE -> "none"
                                        },
                                    ),
                                )
                                // tlsSettings appears only in TLS mode. REALITY gets its own
                                // block, and NONE gets neither.
                                if (xray.security == TlsMode.TLS) {
                                    put("tlsSettings", JsonObject(buildMap<String, JsonElement> {
                                        put("serverName", JsonPrimitive(tlsServerName))
                                        // A certificate pin or peer name from verifyTlsCertificate
                                        // adds the matching check. SlowDnsIdleTransport and null
                                        // add nothing and leave normal verification.
                                        when (pinSource) {
                                            is CertificatePin -> put("pinnedPeerCertSha256", JsonPrimitive(pinSource.sha256))
                                            is PeerName -> put("verifyPeerCertByName", JsonPrimitive(pinSource.name))
                                            SlowDnsIdleTransport -> {}
                                            null -> {}
                                        }
                                        val rawAlpn = xray.alpn
                                        // Splits on commas or semicolons, trims and deduplicates.
                                        // Example: "h2; http/1.1,h2" becomes ["h2", "http/1.1"].
                                        val requestedAlpn = rawAlpn.orEmpty()
                                            .split(',', ';')
                                            .map { it.trim() }
                                            .filter { it.isNotBlank() }
                                            .distinct()
                                            .ifEmpty {
                                                // Used only when nothing usable was given; RAW
                                                // defaults to an empty list, so no alpn key is
                                                // written.
                                                when (xray.network) {
                                                    XrayNetwork.WS -> listOf("http/1.1")
                                                    XrayNetwork.GRPC -> listOf("h2")
                                                    XrayNetwork.RAW -> emptyList()
                                                    XrayNetwork.XHTTP -> listOf("h2", "http/1.1")
                                                    XrayNetwork.HTTPUPGRADE -> listOf("http/1.1")
                                                }
                                            }
                                        if (requestedAlpn.isNotEmpty()) put("alpn", JsonArray(requestedAlpn.map { JsonPrimitive(it) }))
                                    }))
                                }
                                // Falls back to fingerprint chrome and spiderX "/"; serverName is
                                // the sni, or the host when sni is blank.
                                if (xray.security == TlsMode.REALITY) {
                                    put("realitySettings", JsonObject(buildMap<String, JsonElement> {
                                        put("fingerprint", JsonPrimitive(xray.fingerprint?.takeIf { it.isNotBlank() } ?: "chrome"))
                                        put("serverName", JsonPrimitive(sni))
                                        // Trailing padding is stripped from the public key, for
                                        // example "abc=" becomes "abc".
                                        put("password", JsonPrimitive(xray.realityPublicKey.orEmpty().trimEnd('=')))
                                        put("shortId", JsonPrimitive(xray.shortId.orEmpty()))
                                        put("spiderX", JsonPrimitive(xray.spiderX?.takeIf { it.isNotBlank() } ?: "/"))
                                    }))
                                }
                                when (xray.network) {
                                    // The Host header is hostHeader, else wildcardHost, and is
                                    // left out when both are blank.
                                    XrayNetwork.WS -> put("wsSettings", JsonObject(buildMap<String, JsonElement> {
                                        put("path", JsonPrimitive(xray.path?.takeIf { it.isNotBlank() } ?: "/"))
                                        val wsHost = xray.hostHeader?.takeIf { it.isNotBlank() } ?: xray.wildcardHost?.takeIf { it.isNotBlank() }
                                        if (wsHost != null) put("headers", JsonObject(mapOf("Host" to JsonPrimitive(wsHost))))
                                    }))
                                    // gRPC uses single-stream mode with fixed idle and
                                    // health-check timeouts in seconds.
                                    XrayNetwork.GRPC -> put("grpcSettings", JsonObject(mapOf(
                                        "serviceName" to JsonPrimitive(xray.serviceName.orEmpty()),
                                        "multiMode" to JsonPrimitive(false),
                                        "idle_timeout" to JsonPrimitive(60),
                                        "health_check_timeout" to JsonPrimitive(20),
                                        "permit_without_stream" to JsonPrimitive(true),
                                    )))
                                    // raw needs no extra settings.
                                    XrayNetwork.RAW -> {}
                                    // Mode defaults to auto; host is written only when hostHeader
                                    // is non-blank.
                                    XrayNetwork.XHTTP -> put("xhttpSettings", JsonObject(buildMap<String, JsonElement> {
                                        put("path", JsonPrimitive(xray.path?.takeIf { it.isNotBlank() } ?: "/"))
                                        xray.hostHeader?.takeIf { it.isNotBlank() }?.let { put("host", JsonPrimitive(it)) }
                                        put("mode", JsonPrimitive(xray.mode?.takeIf { it.isNotBlank() } ?: "auto"))
                                    }))
                                    // Same path default as WS, but the host goes into a host field
                                    // rather than a header.
                                    XrayNetwork.HTTPUPGRADE -> put("httpupgradeSettings", JsonObject(buildMap<String, JsonElement> {
                                        put("path", JsonPrimitive(xray.path?.takeIf { it.isNotBlank() } ?: "/"))
                                        xray.hostHeader?.takeIf { it.isNotBlank() }?.let { put("host", JsonPrimitive(it)) }
                                    }))
                                }
                            }),
                        )),
                        JsonObject(mapOf("tag" to JsonPrimitive("direct"), "protocol" to JsonPrimitive("freedom"))),
                        JsonObject(mapOf("tag" to JsonPrimitive("block"), "protocol" to JsonPrimitive("blackhole"))),
                    )))
                }),
            )
        }

        @Throws(
            IOException::class,
            KeyManagementException::class,
            NoSuchAlgorithmException::class,
            CertificateEncodingException::class,
        )
        /**
         * Returns result.check when the live probe succeeds. When it fails, a fallback is chosen
         * in order: the saved descriptor for this endpoint, then SlowDnsIdleTransport if the sni
         * parses, then a PeerName of the normalized host. If none applies, the original error is
         * rethrown.
         */
        fun verifyTlsCertificate(config: XrayConfig, logger: TunnelStatusLog): PinSource? {
            val result = runCatching { XrayCertPinner.resolveTlsPin(config) }
                .getOrElse { throwable ->
                    val fallback = runCatching {
                        // Saved values have the form "<millis>|<descriptor>". Read errors or a
                        // missing store give null and move on down the chain.
                        XrayCertificateStore.openPreferences()?.getString(XrayCertificateStore.endpointKey(config), null)
                    }.getOrNull()?.let { saved ->
                        val cached = saved.substringAfter('|', "")
                        when {
                            cached == "standard" -> SlowDnsIdleTransport
                            cached.startsWith("name:") ->
                                cached.removePrefix("name:").takeIf { it.isNotBlank() }?.let(::PeerName)
                            cached.startsWith("pin:") ->
                                cached.removePrefix("pin:").takeIf { XrayCertificateStore.PIN_PATTERN.matches(it) }?.let(::CertificatePin)
                            else -> null
                        }
                    }
                        ?: TunnelHelpers.parseSniHost(config.sni)?.let { SlowDnsIdleTransport }
                        ?: XrayCertPinner.normalizedHost(config)?.let(::PeerName)
                        ?: throw throwable
                    logger.logInfo(
                        if (fallback is PeerName) {
                            "xray tls check unreachable; verifying the certificate of the server domain."
                        } else {
                            "xray tls check unreachable; using the saved certificate check."
                        },
                    )
                    // A non-local return from the inline getOrElse, so the persistence step below
                    // runs only after a successful probe.
                    return fallback
                }
            // Persistence errors are swallowed, so a storage failure never fails the check.
            runCatching {
                val preferences = XrayCertificateStore.openPreferences()
                if (preferences != null) {
                    val key = XrayCertificateStore.endpointKey(config)
                    // result.fallback, not result.check, is saved, and it is what a later offline
                    // start would reuse.
                    val value = "${System.currentTimeMillis()}|${XrayCertificateStore.describeKey(result.fallback)}"
                    val previous = preferences.getString(key, null)?.substringAfter('|', "")
                    // The entry is rewritten only when the descriptor changed, so an unchanged
                    // result keeps its earlier timestamp.
                    if (previous != XrayCertificateStore.describeKey(result.fallback)) {
                        val editor = preferences.edit().putString(key, value)
                        // keepRecentKeys receives every other entry, and each key it returns is
                        // removed in the same edit.
                        XrayCertificateStore.keepRecentKeys(preferences.all.minus(key))
                            .forEach(editor::remove)
                        editor.apply()
                    }
                }
            }
            return result.check
        }

        /**
         * exitValue() throws while the process is running, so a thrown call maps to true and a
         * returned exit code to false.
         */
        @JvmStatic
        fun isAlive(process: Process): Boolean = runCatching { process.exitValue(); false }.getOrDefault(true)

        /**
         * Matching ignores case. Deprecation notices and the local SOCKS read-EOF line, which a
         * client closing right after the greeting can produce, are excluded. Any other line with
         * "error" or "failed" counts.
         */
        @JvmStatic
        fun isErrorLine(line: String): Boolean {
            val normalized = line.lowercase(Locale.ROOT)
            if (normalized.contains("deprecated") && normalized.contains("not recommended")) return false
            if (normalized.contains("from tcp:127.0.0.1:") && normalized.contains("proxy/socks: failed to read request > eof")) return false
            return normalized.contains("error") || normalized.contains("failed")
        }

        /**
         * Example: IOException("boom") caused by SocketException("reset") gives "IOException:
         * boom; cause=SocketException: reset". A blank message becomes "Xray failed to start".
         */
        fun describeError(throwable: Throwable): String {
            val root = throwable.cause
            val message = throwable.message.orEmpty().ifBlank { "Xray failed to start" }
            return if (root != null && root !== throwable) {
                "${throwable::class.java.simpleName}: $message; cause=${root::class.java.simpleName}: ${root.message.orEmpty()}"
            } else {
                "${throwable::class.java.simpleName}: $message"
            }
        }

        /**
         * Polls about every 100 ms plus probe time, giving up after 8 s or once the process exits.
         * One warning is logged after 3 s.
         */
        fun waitForProxy(process: Process, port: Int, logger: TunnelStatusLog): Boolean {
            val startedAt = System.nanoTime()
            val deadline = startedAt + TimeUnit.MILLISECONDS.toNanos(8_000)
            var saidSlow = false
            while (System.nanoTime() < deadline && isAlive(process)) {
                // A SOCKS5 greeting without auth must be answered with 0x05 0x00.
                val ready = runCatching {
                    // Connect and read each time out after 300 ms, so an unresponsive port cannot
                    // stall a pass. Any exception counts as not ready.
                    Socket().use { socket ->
                        socket.soTimeout = 300
                        socket.connect(InetSocketAddress("127.0.0.1", port), 300)
                        val output = socket.getOutputStream()
                        val input = socket.getInputStream()
                        output.write(byteArrayOf(0x05, 0x01, 0x00))
                        output.flush()
                        // Both reads must match, so a closed stream returning -1 or a reply
                        // choosing another method is not ready.
                        input.read() == 0x05 && input.read() == 0x00
                    }
                }.getOrDefault(false)
                if (ready) return true
                if (!saidSlow && System.nanoTime() - startedAt >= TimeUnit.MILLISECONDS.toNanos(3_000)) {
                    saidSlow = true
                    logger.logWarning("xray local proxy is taking longer than expected to start.")
                }
                try {
                    TimeUnit.MILLISECONDS.sleep(100)
                } catch (_: InterruptedException) {
                    // Interrupted sleep: restore the flag and stop waiting.
                    Thread.currentThread().interrupt()
                    return false
                }
            }
            // Reached when the deadline passes or the process exits before the proxy answers.
            return false
        }

        /**
         * An existing non-empty file is kept as is. A missing asset or a failed copy is ignored
         * silently, so start() carries on regardless.
         */
        fun copyAsset(dir: File, fileName: String) {
            val destination = File(dir, fileName)
            if (destination.exists() && destination.length() > 0) return
            runCatching { AppServices.appContext.assets.open("xray/$fileName") }
                .getOrNull()
                ?.let { stream ->
                    runCatching { stream.use { input -> FileOutputStream(destination).use { input.copyTo(it) } } }
                }
        }

        // Overwrites the file with zeros before deleting it.
        fun File.wipe() {
            // Zeros are written in chunks of at most 8192 bytes; for example, 20000 bytes are
            // written as 8192, 8192 and 3616. Write errors are swallowed, and delete() still runs
            // afterwards.
            if (!isFile) return
            runCatching {
                var remaining = length().coerceAtLeast(0L)
                FileOutputStream(this, false).use { output ->
                    val zeros = ByteArray(8192)
                    while (remaining > 0) {
                        val chunk = minOf(remaining, zeros.size.toLong()).toInt()
                        output.write(zeros, 0, chunk)
                        remaining -= chunk
                    }
                    output.fd.sync()
                }
            }
            delete()
        }
    }
}
