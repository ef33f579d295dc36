/*
 * Checks that a host and port accept TCP connections, opens SOCKS5 CONNECT and UDP ASSOCIATE
 * tunnels through a proxy, turns a SlowDNS resolver setting into a probe target, and builds and
 * parses minimal DNS A queries. Both tunnel openers follow one fixed order: connect to the proxy
 * with a read timeout, offer the no-authentication method, send the request, read the reply, then
 * clear the timeout. If any step fails, the proxy socket is closed and the error is rethrown. The
 * connection test cleans the host with normalizeHostname first and returns every failure as a
 * failed result instead of throwing it.
 */
package app.tunnel

import com.braroro.app.data.model.SlowDnsConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.IDN
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.nio.charset.StandardCharsets

class SocksTunnelClient : ProbeOutcome {
    /**
     * A bad host or port returns a failed result at once. Otherwise the resolve and connect run on
     * the IO dispatcher under one 6-second limit, and a timeout gives the "timed out" result.
     */
    suspend fun testConnection(host: String, port: Int?): NetworkProbeResult {
        // IDN.toASCII and the require checks throw IllegalArgumentException; runCatching turns
        // that message into the failure text.
        val normalizedHost = runCatching { normalizeHostname(host) }
            .getOrElse {
                return NetworkProbeResult(false, emptyList<InetAddress>(), null, null, it.message ?: "Invalid host", 0)
            }
        // A null port is allowed here and a default is picked after the address is resolved.
        if (port != null && port !in 1..65535) {
            return NetworkProbeResult(false, emptyList<InetAddress>(), null, null, "Port must be between 1 and 65535.", 0)
        }

        return withTimeoutOrNull(6_000L) {
            // The start time is taken before the lookup, so the elapsed time counts both the DNS
            // resolution and the TCP connect.
            val started = System.currentTimeMillis()
            withContext(Dispatchers.IO) {
                runCatching {
                    val address = InetAddress.getByName(normalizedHost)
                    // Without an explicit port, IPv6 addresses are tried on 53 and all others on
                    // 80.
                    val testPort = port ?: if (address is Inet6Address) 53 else 80
                    // The socket exists only to prove the connect works and is closed as soon as
                    // it succeeds.
                    Socket().use { socket ->
                        socket.tcpNoDelay = true
                        socket.connect(
                            InetSocketAddress(address, testPort),
                            6_000,
                        )
                    }
                    NetworkProbeResult(true, listOf(address), "$normalizedHost:$testPort", System.currentTimeMillis() - started, null, 0)
                }.getOrElse {
                    NetworkProbeResult(false, emptyList<InetAddress>(), null, null, it.message ?: "Network test failed.", 0)
                }
            }
        } ?: NetworkProbeResult(false, emptyList<InetAddress>(), null, null, "Network test timed out.", 0)
    }

    companion object {
        @JvmField
        val INSTANCE: SocksTunnelClient = SocksTunnelClient()

        @JvmField
        val DEFAULT: SocksTunnelClient = SocksTunnelClient()

        /**
         * Reads VER, REP, RSV, ATYP, the bound address and the port. The whole reply is consumed
         * before the REP code is checked, so the stream is always read to its end even when the
         * gateway refuses.
         */
        fun readSocksReply(socket: Socket): InetSocketAddress {
            val input = DataInputStream(socket.getInputStream())
            if (input.readUnsignedByte() != 0x05) throw IOException("Invalid SOCKS gateway response.")
            val reply = input.readUnsignedByte()
            // Reserved byte, read and ignored.
            input.readUnsignedByte()
            val boundHost = when (val addressType = input.readUnsignedByte()) {
                0x01 -> {
                    val bytes = ByteArray(4)
                    try { input.readFully(bytes) } catch (_: EOFException) { throw IOException("SOCKS gateway closed the connection.") }
                    InetAddress.getByAddress(bytes).hostAddress ?: ""
                }
                0x03 -> {
                    // A domain-form address carries a one-byte length, so it is 0 to 255 bytes
                    // long.
                    val length = input.readUnsignedByte()
                    val bytes = ByteArray(length)
                    try { input.readFully(bytes) } catch (_: EOFException) { throw IOException("SOCKS gateway closed the connection.") }
                    bytes.toString(StandardCharsets.UTF_8)
                }
                0x04 -> {
                    val bytes = ByteArray(16)
                    try { input.readFully(bytes) } catch (_: EOFException) { throw IOException("SOCKS gateway closed the connection.") }
                    InetAddress.getByAddress(bytes).hostAddress ?: ""
                }
                else -> throw IOException("Invalid SOCKS gateway address.")
            }
            // Big-endian port, e.g. bytes 0x1F 0x90 give 8080.
            val boundPort = (input.readUnsignedByte() shl 8) or input.readUnsignedByte()
            if (reply != 0) throw IOException("SOCKS gateway rejected the connection (code $reply).")
            return InetSocketAddress(boundHost, boundPort)
        }

        /**
         * Offers exactly one method, 0x00 (no authentication), and accepts only that choice from
         * the gateway.
         */
        fun negotiateAuth(socket: Socket) {
            val output = socket.getOutputStream()
            output.write(byteArrayOf(0x05, 0x01, 0x00))
            output.flush()
            val input = DataInputStream(socket.getInputStream())
            if (input.readUnsignedByte() != 0x05) throw IOException("Invalid SOCKS gateway response.")
            when (val method = input.readUnsignedByte()) {
                0x00 -> Unit
                // Username/password authentication is requested but no credentials are available.
                0x02 -> throw IllegalArgumentException("Required value was null.")
                0xFF -> throw IOException("SOCKS gateway rejected authentication.")
                else -> throw IOException("SOCKS gateway selected unsupported authentication $method.")
            }
        }

        /**
         * Writes VER, CMD, RSV, the address and then the port. Port 0 is allowed here, unlike
         * connectToProxy, because UDP ASSOCIATE sends 0.
         */
        fun sendSocksRequest(socket: Socket, command: Int, host: String, port: Int) {
            require(port in 0..0xFFFF) { "SOCKS target port is invalid." }
            val output = socket.getOutputStream()
            output.write(byteArrayOf(0x05, command.toByte(), 0x00))
            val target = host.removePrefix("[").removeSuffix("]")
            // Only numeric IPv4 or IPv6 literals are sent as addresses; anything else goes as a domain name.
            val literalAddress = if (target.all { it.isDigit() || it == '.' } || target.contains(":")) {
                runCatching { InetAddress.getByName(target) }.getOrNull()
            } else null
            when (literalAddress?.address?.size) {
                4 -> {
                    output.write(0x01)
                    output.write(literalAddress!!.address)
                }
                16 -> {
                    output.write(0x04)
                    output.write(literalAddress!!.address)
                }
                else -> {
                    // The 255 limit counts UTF-8 bytes, not characters.
                    val domainBytes = target.toByteArray(StandardCharsets.UTF_8)
                    require(domainBytes.size in 1..255) { "SOCKS target host is invalid." }
                    output.write(0x03)
                    output.write(domainBytes.size)
                    output.write(domainBytes)
                }
            }
            // Port in network byte order, e.g. 443 gives 0x01 then 0xBB.
            output.write((port ushr 8) and 0xFF)
            output.write(port and 0xFF)
            output.flush()
        }

        /**
         * Values with a colon are treated as IPv6 literals and returned without IDN conversion.
         * Other names lose trailing dots and are converted to ASCII, e.g. "Example.com." becomes
         * "Example.com".
         */
        fun normalizeHostname(host: String): String {
            val value = host.trim().removePrefix("[").removeSuffix("]")
            require(value.isNotBlank()) { "Host is required." }
            require(value.length <= 253 && value.none { it.isWhitespace() }) { "Host is not valid." }
            require("://" !in value && "/" !in value && "?" !in value) {
                "Enter a hostname or IP address without a URL path."
            }
            if (value.contains(":")) return value
            return IDN.toASCII(value.trimEnd('.'))
        }

        fun connectToProxy(host: String, port: Int, timeoutMs: Int): Socket {
            require(host.isNotBlank()) { "SOCKS gateway host is required." }
            require(port in 1..0xFFFF) { "SOCKS gateway port is invalid." }
            return Socket().apply {
                tcpNoDelay = true
                // The read timeout is set before connect, so every handshake read fails after
                // timeoutMs instead of blocking forever.
                soTimeout = timeoutMs
                connect(InetSocketAddress(host, port), timeoutMs)
            }
        }

        /** Open a fully connected TCP SOCKS5 CONNECT tunnel and return its socket. */
        @JvmStatic
        @JvmOverloads
        fun openSocksTunnel(
            proxyHost: String,
            proxyPort: Int,
            targetHost: String,
            targetPort: Int,
            timeoutMs: Int = 10_000,
        ): Socket {
            // negotiateAuth must come before sendSocksRequest, because the gateway expects the
            // method exchange first.
            val socket = connectToProxy(proxyHost, proxyPort, timeoutMs)
            try {
                negotiateAuth(socket)
                sendSocksRequest(socket, 0x01, targetHost, targetPort)
                readSocksReply(socket)
                // Zero means no read timeout, so idle tunnel traffic is not cut off after the
                // handshake.
                socket.soTimeout = 0
                return socket
            } catch (error: Throwable) {
                // An error while closing is dropped so that the original failure is the one
                // rethrown.
                runCatching { socket.close() }
                throw error
            }
        }

        /** Open a SOCKS5 UDP ASSOCIATE control tunnel and return its association. */
        @JvmStatic
        fun openSocksUdpAssociation(
            proxyPort: Int,
            proxyHost: String,
        ): SocksUdpAssociation {
            // The parameters come in port-then-host order, the reverse of openSocksTunnel.
            val socket = connectToProxy(proxyHost, proxyPort, 10_000)
            try {
                negotiateAuth(socket)
                // All-zero address and port follow the SOCKS5 convention for a client that does
                // not yet know its UDP source.
                sendSocksRequest(socket, 0x03, "0.0.0.0", 0)
                // The bound address in the reply is where the proxy relays UDP datagrams.
                val relay = readSocksReply(socket)
                socket.soTimeout = 0
                // The control socket stays open inside the association, because closing it ends
                // the UDP association.
                return SocksUdpAssociation(socket, relay)
            } catch (error: Throwable) {
                runCatching { socket.close() }
                throw error
            }
        }

        @JvmStatic
        fun resolveSlowDnsServer(config: SlowDnsConfig): NetworkProbeTarget? {
            // A resolver setting that cannot be parsed yields null instead of an exception.
            val resolver = runCatching { parseSlowDnsResolver(config.resolver) }.getOrNull() ?: return null
            val endpoint = resolver.address
            // When an option is present, the scheme is added so that URI can split the endpoint
            // into host and port.
            val uri = URI(if (resolver.option != "") "tcp://$endpoint" else endpoint)
            val host: String = uri.host
            return NetworkProbeTarget(
                host.trim('[', ']'),
                if (resolver.option == "-udp") null else uri.port.takeIf { it > 0 } ?: 443,
                "SlowDNS",
            )
        }

        @JvmStatic
        fun buildDnsQuery(id: Int, host: String): ByteArray {
            // "example.com." gives the labels [example, com]. A blank host splits into one empty
            // label and fails the length check.
            val labels = host.trim().trim('.').split('.')
            require(labels.isNotEmpty() && labels.all { it.length in 1..63 }) { "Invalid host: $host" }
            val output = ByteArrayOutputStream()
            fun u16(value: Int) { output.write((value ushr 8) and 0xFF); output.write(value and 0xFF) }
            // Header: id, recursion desired, one question, no other records.
            u16(id)
            // Flags 0x0100 set only the recursion-desired bit.
            u16(0x0100)
            u16(1)
            u16(0)
            u16(0)
            u16(0)
            labels.forEach { label ->
                val bytes = label.toByteArray(Charsets.UTF_8)
                // Each label is written with its length byte in front. The zero byte after the
                // loop ends the name.
                output.write(bytes.size)
                output.write(bytes)
            }
            output.write(0)
            // Type A, class IN.
            u16(1)
            u16(1)
            return output.toByteArray()
        }

        @JvmStatic
        fun parseDnsAnswers(packet: ByteArray, id: Int): List<InetAddress> {
            // Anything shorter than the 12-byte header has no answers.
            if (packet.size < 12) return emptyList()
            fun u16(offset: Int): Int {
                // -1 marks a read past the end, so later length checks reject it.
                if (offset + 2 > packet.size) return -1
                return ((packet[offset].toInt() and 0xFF) shl 8) or (packet[offset + 1].toInt() and 0xFF)
            }
            // Returns the offset after a name. A compression pointer (top two bits set) takes 2
            // bytes and is not followed, because only the name's end is needed.
            fun skipName(start: Int): Int {
                var cursor = start
                while (cursor < packet.size) {
                    val length = packet[cursor].toInt() and 0xFF
                    when {
                        length == 0 -> return cursor + 1
                        length and 0xC0 == 0xC0 -> return cursor + 2
                        else -> cursor += length + 1
                    }
                }
                return packet.size
            }

            // The ID must match and the RCODE (low 4 bits of the flags) must be zero.
            if (u16(0) != id || u16(2) and 0x000F != 0) return emptyList()
            val questions = u16(4)
            val answers = u16(6)
            var cursor = 12
            repeat(questions) {
                // The extra 4 bytes skip QTYPE and QCLASS.
                cursor = skipName(cursor) + 4
            }
            return buildList {
                repeat(answers) {
                    cursor = skipName(cursor)
                    // Each record has 10 fixed bytes: type, class, TTL and data length. A
                    // truncated record stops the parse and keeps the addresses already found.
                    if (cursor + 10 > packet.size) return@buildList
                    // Moving 8 bytes skips type, class and the 4-byte TTL.
                    val type = u16(cursor); cursor += 8
                    val length = u16(cursor); cursor += 2
                    if (length < 0 || cursor + length > packet.size) return@buildList
                    // Only A records with 4 data bytes are kept. Others, such as CNAME, are
                    // stepped over by their length.
                    if (type == 1 && length == 4) runCatching {
                        add(
                            InetAddress.getByAddress(
                                packet.copyOfRange(
                                    cursor,
                                    cursor + length,
                                ),
                            ),
                        )
                    }
                    cursor += length
                }
            }
        }
    }
}
