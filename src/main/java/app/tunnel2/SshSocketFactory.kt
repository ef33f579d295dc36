/*
 * Builds the sockets that a JSch SSH session runs over, first sending an optional HTTP-style
 * payload, a TLS/SNI handshake, or both. createSocket picks payload variants and retries
 * openTunnel. openTunnel protects the socket through the VPN dispatcher, connects to the proxy or
 * the target, sends payload chunks and reads a status line through sendPayload, then returns the
 * plain or TLS socket. Bytes read early are pushed back into a PushbackInputStream, which is
 * stored per socket so that getInputStream gives JSch the stream with those bytes still in it. The
 * TLS socket factory is built lazily and shared by all instances.
 */
package app.tunnel2

import app.tunnel.DnsResolver
import app.tunnel.PayloadChunk
import app.tunnel.PayloadPatterns
import app.tunnel.TunnelHelpers
import app.tunnel.TunnelStatusLog
import app.tunnel.toSniHostName
import com.jcraft.jsch.SocketFactory
import com.braroro.app.data.model.InjectConfig
import com.braroro.app.data.model.InjectMode
import com.braroro.app.data.model.SshConfig
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PushbackInputStream
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.SecureRandom
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

class SshSocketFactory(
    private val sshConfig: SshConfig,
    private val injectConfig: InjectConfig,
    private val logSink: TunnelStatusLog
) : SocketFactory {
    /**
     * Weak keys let entries drop once a socket is no longer reachable. The stored pushback stream
     * may already hold bytes that were unread during setup, so JSch must read through it rather
     * than through the raw socket stream.
     */
    private val inputStreams =
        Collections.synchronizedMap(WeakHashMap<Socket, PushbackInputStream>())
    private val outputStreams = Collections.synchronizedMap(WeakHashMap<Socket, OutputStream>())

    override fun createSocket(host: String, port: Int): Socket {
        val payload = injectConfig.payload.orEmpty()
        // Only one attempt is made when the payload already has split markers or fewer than two
        // blank-line matches. Otherwise the original and two split-marker variants are tried;
        // distinct drops duplicates, so there are at most three.
        val attempts = if (PayloadPatterns.SPLIT_PATTERN.containsMatchIn(payload) ||
            PayloadPatterns.BLANK_LINE_PATTERN.findAll(payload).count() < 2
        ) {
            listOf(payload)
        } else {
            listOf(
                payload,
                PayloadPatterns.insertSplitMarkers(payload, false),
                PayloadPatterns.insertSplitMarkers(payload, true)
            ).distinct()
        }
        var last: IOException? = null

        attempts.forEachIndexed { payloadIndex, variant ->
            if (payloadIndex > 0) logSink.logWarning("SSH did not come through. Trying alternate payload ${payloadIndex + 1}/${attempts.size}.")
            // Each variant gets up to 8 tries, but only GatewayClosedException is retried. Any
            // other IOException leaves createSocket at once and skips the remaining variants.
            for (retry in 1..8) {
                try {
                    return openTunnel(port, host, variant)
                } catch (error: GatewayClosedException) {
                    last = error
                    // On the eighth failure the loop moves straight to the next variant without
                    // sleeping.
                    if (retry == 8) break
                    logSink.logWarning("Gateway closed before SSH was ready. Fast retry ${retry + 1}/8.")
                    try {
                        // A 150 ms pause separates fast retries. An interrupt restores the
                        // thread's flag and aborts with an IOException.
                        TimeUnit.MILLISECONDS.sleep(150)
                    } catch (cancelled: InterruptedException) {
                        Thread.currentThread().interrupt()
                        throw IOException("SSH fast retry was interrupted.", cancelled)
                    }
                }
            }
        }
        // When every try has failed, last holds the gateway closure from the final retry of the
        // last variant.
        throw last ?: IOException("SSH upgrade failed.")
    }

    private fun openTunnel(port: Int, host: String, payload: String): Socket {
        // A plain payload goes through the proxy only in PROXY mode, or in PROXY_SNI with a
        // non-blank payload. For example, PROXY_SNI with a blank payload connects straight to
        // host:port even when proxyHost is set.
        val plainPayloadAllowed = injectConfig.mode == InjectMode.PROXY ||
            (injectConfig.mode == InjectMode.PROXY_SNI && payload.isNotBlank())
        val proxyHost = injectConfig.proxyHost?.takeIf { plainPayloadAllowed && it.isNotBlank() }
        val routeHost = proxyHost ?: host
        // The proxy port applies only when the proxy host was chosen; a null proxyPort falls back
        // to the requested port.
        val routePort = injectConfig.proxyPort?.takeIf { proxyHost != null } ?: port
        val socket = Socket().apply {
            tcpNoDelay = true
            keepAlive = true
            // The 8-second read timeout covers setup only and is reset to 0 before the socket is
            // returned.
            soTimeout = 8000
        }
        val sniHost = resolveSni(port, host)
        val rawPayloadChunks = if (payload.isBlank()) {
            null
        } else {
            val sni = sniHost ?: sshConfig.host
            // The host placeholder uses wildcardHost first, then proxyHost only in SSH_PAYLOAD
            // mode, then the host JSch asked for.
            val wildcardHost = injectConfig.wildcardHost?.takeIf { it.isNotBlank() }
                ?: injectConfig.proxyHost?.takeIf {
                    injectConfig.mode == InjectMode.SSH_PAYLOAD && it.isNotBlank()
                }
                ?: host
            val sshHost = sshConfig.host
            val sshPort = sshConfig.port
            val configuredProxyHost = injectConfig.proxyHost
            val configuredProxyPort = injectConfig.proxyPort
            val proxy = configuredProxyHost?.let {
                if (configuredProxyPort != null) "$it:$configuredProxyPort" else it
            }
            // Placeholders are substituted in this order.
            val variables = listOf(
                "host" to wildcardHost,
                "port" to port.toString(),
                "host_port" to "$wildcardHost:$port",
                "ssh" to "$sshHost:$sshPort",
                "ssh_host" to sshHost,
                "ssh_port" to sshPort.toString(),
                "proxy" to proxy.orEmpty(),
                "proxy_host" to configuredProxyHost.orEmpty(),
                "proxy_port" to configuredProxyPort?.toString().orEmpty(),
                "sni" to sni,
                "bug" to sni,
                "ua" to "1FTunnel/0.1",
                "user_agent" to "1FTunnel/0.1",
                "protocol" to "HTTP/1.1",
                "crlf" to "\r\n",
                "cr" to "\r",
                "lf" to "\n"
            )
            val chunks = mutableListOf<PayloadChunk>()
            // Each variable is folded into the payload in turn. Backslash escape text typed by the
            // user is then turned into real CR and LF characters, and TLS order markers are
            // removed from the bytes to be sent; they are read again from the raw payload further
            // down.
            val text = variables
                .fold(payload) { current, (name, value) ->
                    PayloadPatterns.replaceVariable(current, name, value)
                }
                .replace("\\r\\n", "\r\n")
                .replace("\\n", "\n")
                .replace("\\r", "\r")
                .let { PayloadPatterns.TLS_ORDER_PATTERN.replace(it, "") }
            var pos = 0
            // Text before each split marker becomes a chunk that carries the delay parsed from
            // that marker.
            for (marker in PayloadPatterns.SPLIT_PATTERN.findAll(text)) {
                val chunk = text.substring(pos, marker.range.first)
                if (chunk.isNotEmpty()) {
                    chunks += PayloadChunk(chunk, PayloadPatterns.parseDelayMillis(marker))
                } else if (chunks.isNotEmpty()) {
                    val last = chunks.removeAt(chunks.lastIndex)
                    chunks += PayloadChunk(last.text, maxOf(
                        last.delayAfterMillis,
                        PayloadPatterns.parseDelayMillis(marker)
                    ))
                }
                pos = marker.range.last + 1
            }
            // Text after the last marker becomes a final chunk with no delay.
            text.substring(pos).takeIf { it.isNotEmpty() }?.let {
                chunks += PayloadChunk(it, 0)
            }
            chunks.ifEmpty { null }
        }
        val plaintextPayloadChunks = rawPayloadChunks.orEmpty()
        // This holds only in PROXY_SNI with a proxy route and payload chunks. A TLS order marker
        // in the raw payload then decides: a captured group containing before, plain or payload
        // makes it true, and any other text makes it false. Without a marker it is true unless the
        // route port is 443, so a proxy on 8080 gets the payload in clear before TLS.
        val plaintextBeforeTls = injectConfig.mode == InjectMode.PROXY_SNI &&
            proxyHost != null &&
            plaintextPayloadChunks.isNotEmpty() &&
            (
                PayloadPatterns.TLS_ORDER_PATTERN.find(payload)?.groupValues?.getOrNull(1)
                    ?.lowercase()
                    ?.let { mode ->
                        mode.contains("before") ||
                            mode.contains("plain") ||
                            mode.contains("payload")
                    } ?: (routePort != 443)
                )

        val dispatcher = TunnelHelpers.primaryDispatcher
        // Protection keeps the socket outside the VPN. With no primary dispatcher the result is
        // false and the tunnel aborts.
        val protected = dispatcher?.protect(socket) == true
        if (TunnelHelpers.primaryDispatcher != null && TunnelHelpers.fallbackDispatcher != null) {
            logSink.logInfo("socket protect applied=$protected.")
        }
        if (!protected) {
            socket.close()
            throw IOException("VPN socket protection failed")
        }

        val addresses = DnsResolver.resolve(routeHost)
        if (addresses.isEmpty()) throw UnknownHostException(routeHost)
        // IPv4 addresses are preferred over IPv6.
        val preferredAddress = preferredAddress(addresses)
        socket.connect(InetSocketAddress(preferredAddress, routePort), 8000)

        var activeSocket = socket
        try {
            // In this path the payload goes over the raw socket before TLS; the parsed response is
            // logged but otherwise unused.
            if (plaintextBeforeTls) {
                val plaintextInput = PushbackInputStream(socket.getInputStream(), 8192)
                sendPayload(
                    payloadChunks = plaintextPayloadChunks,
                    output = socket.getOutputStream(),
                    input = plaintextInput,
                    note = "before TLS"
                )
            }

            // From here activeSocket may be the TLS layer rather than socket, and the catch below
            // closes both.
            if (injectConfig.mode.usesTls()) {
                logSink.logInfo("TLS/SNI handshake start.")
                activeSocket = wrapTls(socket, routePort, sniHost)
                logSink.logInfo("TLS/SNI handshake success.")
            }
            val input = PushbackInputStream(activeSocket.getInputStream(), 8192)
            val output = activeSocket.getOutputStream()
            var initialData = rawPayloadChunks.orEmpty()
            // When the payload already went out in plaintext, nothing more is sent on the TLS
            // layer.
            if (!plaintextBeforeTls) {
                var websocketGreetingDetected = false
                if (injectConfig.mode == InjectMode.PROXY_SNI && initialData.isEmpty()) {
                    // Briefly wait to see whether the server speaks first.
                    val previousTimeout = activeSocket.soTimeout
                    // 350 ms is the window in which a server that speaks first must send a byte. A
                    // timeout just means it stayed silent.
                    activeSocket.soTimeout = 350
                    try {
                        val first = input.read()
                        // End of stream makes createSocket run a fast retry; a byte that did
                        // arrive is unread so SSH still sees it.
                        if (first < 0) throw GatewayClosedException()
                        input.unread(first)
                        websocketGreetingDetected = true
                    } catch (_: SocketTimeoutException) {
                    } finally {
                        activeSocket.soTimeout = previousTimeout
                    }
                }
                // In PROXY_SNI with a blank payload and a silent server, a default WebSocket
                // upgrade request is sent, with Host taken from the SNI or else the SSH host.
                if (initialData.isEmpty() && injectConfig.mode == InjectMode.PROXY_SNI &&
                    payload.isBlank() && !websocketGreetingDetected
                ) {
                    val wsHost = sniHost ?: sshConfig.host
                    initialData = listOf(
                        PayloadChunk(
                            "GET / HTTP/1.1\r\nHost: $wsHost\r\nUpgrade: websocket\r\n" +
                                "Connection: Upgrade\r\nUser-Agent: 1FTunnel\r\n\r\n",
                            0
                        )
                    )
                }
            }

            val response = if (plaintextBeforeTls) {
                null
            } else if (initialData.isNotEmpty()) {
                sendPayload(initialData, output, input, null)
            } else {
                null
            }

            // After a 101 upgrade, the code waits up to 650 ms for the first upstream byte. End of
            // stream triggers a retry, while a timeout is accepted.
            if (response?.statusCode == 101) {
                val previousTimeout = activeSocket.soTimeout
                activeSocket.soTimeout = 650
                try {
                    val first = input.read()
                    if (first < 0) throw GatewayClosedException()
                    input.unread(first)
                } catch (_: SocketTimeoutException) {
                } finally {
                    activeSocket.soTimeout = previousTimeout
                }
            }
            // A timeout of 0 lets the SSH session block on reads indefinitely instead of failing
            // while idle.
            activeSocket.soTimeout = 0
            inputStreams[activeSocket] = input
            outputStreams[activeSocket] = output
            return activeSocket
        } catch (error: IOException) {
            // Close errors are swallowed so that the original error is the one rethrown.
            runCatching { activeSocket.close() }
            if (activeSocket !== socket) runCatching { socket.close() }
            throw error
        }
    }

    /**
     * sortedBy is stable, so the resolver's order within each address family is kept. first()
     * relies on the empty check made before this call.
     */
    private fun preferredAddress(addresses: List<InetAddress>): InetAddress {
        return addresses.sortedBy { address ->
            when (address) {
                is Inet4Address -> 0
                is Inet6Address -> 1
                else -> 2
            }
        }.first()
    }

    private fun wrapTls(socket: Socket, port: Int, sni: String?): SSLSocket {
        // The SNI name comes from the resolved SNI, then a non-blank proxyHost, then the SSH host.
        val sniHost = sni ?: injectConfig.proxyHost?.takeIf { it.isNotBlank() } ?: sshConfig.host
        val ssl = try {
            // Passing autoClose as true means closing the TLS socket also closes the underlying
            // socket.
            sslFactory.value.createSocket(socket, sniHost, port, true) as SSLSocket
        } catch (error: RuntimeException) {
            throw IOException("TLS/SNI socket could not be created: ${error.message}", error)
        }
        ssl.tcpNoDelay = true
        ssl.keepAlive = true
        ssl.soTimeout = 8000
        try {
            // SNIHostName throws IllegalArgumentException for a name it rejects. Rethrowing it as
            // an IOException lets openTunnel's catch close the sockets.
            val params = ssl.sslParameters
            params.serverNames = listOf(SNIHostName(sniHost))
            ssl.sslParameters = params
        } catch (error: RuntimeException) {
            throw IOException("Invalid SNI: ${error.message}", error)
        }
        try {
            ssl.startHandshake()
        } catch (error: IOException) {
            throw IOException("TLS/SNI handshake failed: ${error.message}", error)
        }
        return ssl
    }

    /**
     * Returns null when no SNI is configured. The tokens [host] and [port] are replaced
     * case-insensitively, so "[HOST]" with host example.com gives example.com. Failures from
     * toSniHostName become IOExceptions.
     */
    private fun resolveSni(port: Int, host: String): String? {
        val value = injectConfig.sni?.takeIf { it.isNotBlank() } ?: return null
        val hostName = value.replace("[host]", host, ignoreCase = true)
            .replace("[port]", port.toString(), ignoreCase = true)
        return runCatching { hostName.toSniHostName() }
            .getOrElse { throw IOException(it.message ?: "Invalid SNI.") }
    }

    /**
     * Writes the chunks, then reads back at most 8192 bytes one at a time, looking for an SSH
     * banner or the end of HTTP headers. It returns null on timeout, end of stream, an unparsable
     * status line or the size cap.
     */
    private fun sendPayload(
        payloadChunks: List<PayloadChunk>,
        output: OutputStream,
        input: PushbackInputStream,
        note: String?
    ): PayloadResponse? {
        // This counts characters, not encoded bytes.
        var sent = 0
        payloadChunks.forEachIndexed { index, chunk ->
            val data = chunk.text
            val delay = chunk.delayAfterMillis
            if (data.isNotEmpty()) {
                output.write(data.toByteArray(Charsets.UTF_8))
                sent += data.length
            }
            output.flush()
            // No sleep follows the last chunk, since the response read begins right after it.
            if (delay > 0 && index < payloadChunks.lastIndex) {
                try {
                    TimeUnit.MILLISECONDS.sleep(delay)
                } catch (error: InterruptedException) {
                    Thread.currentThread().interrupt()
                    throw IOException("Payload delay was interrupted.", error)
                }
            }
        }
        val noteText = note?.let { " $it" }.orEmpty()
        logSink.logInfo("payload sent $sent chars in ${payloadChunks.size} chunk(s)$noteText.")
        val peek = ByteArrayOutputStream()
        // The pushback buffer is 8192 bytes, the same as the peek cap, so the peeked bytes always
        // fit when they are put back.
        fun restore() {
            val unread = peek.toByteArray()
            if (unread.isNotEmpty()) input.unread(unread)
        }

        val response: PayloadResponse? = run {
            while (peek.size() < 8192) {
                // Reading a single byte at a time stops exactly at the header terminator, leaving
                // any bytes after it, such as an SSH banner, in the stream.
                val value = runCatching { input.read() }
                    .getOrElse { error ->
                        if (error is SocketTimeoutException) {
                            restore()
                            return@run null
                        }
                        throw error
                    }
                if (value < 0) {
                    restore()
                    return@run null
                }
                peek.write(value)
                val bytes = peek.toByteArray()
                // The SSH banner arrived directly; leave it for the SSH client.
                if (bytes.size >= 4 &&
                    bytes[0] == 'S'.code.toByte() &&
                    bytes[1] == 'S'.code.toByte() &&
                    bytes[2] == 'H'.code.toByte() &&
                    bytes[3] == '-'.code.toByte()
                ) {
                    // The whole peeked prefix is put back so that JSch reads the banner from its
                    // start.
                    input.unread(bytes)
                    return@run PayloadResponse("SSH server ready", null)
                }
                val headers = bytes.toString(Charsets.US_ASCII)
                // Parsing waits for a blank line, written as CRLF CRLF or as LF LF.
                if (!headers.contains("\r\n\r\n") && !headers.contains("\n\n")) continue

                val line = headers.lineSequence().firstOrNull()?.trim() ?: ""
                val parsed = HttpResponsePatterns.HTTP_STATUS_LINE.matchEntire(line)
                    ?: return@run null
                val version = parsed.groupValues[1]
                val code = parsed.groupValues[2].toIntOrNull() ?: return@run null
                // The reason phrase keeps printable characters only, up to 64 of them. "HTTP/1.1
                // 200 Connection established" becomes that same status line with code 200, and its
                // header bytes stay consumed.
                val message = parsed.groupValues[3]
                    .filter { it in HttpResponsePatterns.PRINTABLE_ASCII }
                    .trim()
                    .take(64)
                val statusLine = buildString {
                    append("HTTP/").append(version).append(' ').append(code)
                    if (message.isNotBlank()) append(' ').append(message)
                }
                return@run PayloadResponse(statusLine, code)
            }
            // The cap was reached without a header terminator.
            restore()
            null
        }
        response?.let {
            val detail = "Response: ${it.statusLine}"
            // Codes of 400 or more are logged as warnings. The SSH banner case has a null code and
            // is logged as info.
            if (it.statusCode != null && it.statusCode >= 400) {
                logSink.logWarning(detail)
            } else {
                logSink.logInfo(detail)
            }
        }
        return response
    }

    /**
     * Sockets that openTunnel did not register fall back to their own streams.
     */
    override fun getInputStream(socket: Socket): InputStream = inputStreams[socket] ?: socket.getInputStream()
    override fun getOutputStream(socket: Socket): OutputStream = outputStreams[socket] ?: socket.getOutputStream()

    private companion object {
        // Built once on first use. A strong SecureRandom is preferred, with the default one used
        // if that fails. Null key and trust managers make the context use the platform defaults.
        val sslFactory = lazy {
            val random = try {
                SecureRandom.getInstanceStrong()
            } catch (_: Exception) {
                SecureRandom()
            }
            (SSLContext.getInstance("TLS").apply {
                init(null, null, random)
            }).socketFactory
        }
    }
}
