/*
 * Drives ProxyServer as a SOCKS5 client over a real JSch session to a loopback MINA sshd, backed
 * by a local UdpGatewayServer. A CONNECT fetches a page from a loopback HTTP server, and a UDP
 * ASSOCIATE relays a datagram to a UDP echo server. The fields are built in declaration order
 * (sshd, logged-in session, udpgw, then the started server) and tearDown stops them in reverse.
 * Gateway status is read from the shared LogForwarder logger.
 */
package app.tunnel2

import app.tunnel.SocksTunnelClient
import app.tunnel.TunnelStatusLog
import com.jcraft.jsch.JSch
import kotlinx.coroutines.flow.StateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import udpgw.UdpGatewayServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.nio.ByteBuffer

/** The local SOCKS server that SshConnector starts after login, over a JSch session to MINA sshd. */
class LocalSocksServerTest {
    private val sshd = LoopbackServers.sshd()
    private val session = JSch().getSession(LoopbackServers.USER, "127.0.0.1", sshd.port).apply {
        setPassword(LoopbackServers.PASSWORD)
        // The check is off because sshd generates a new host key on every run.
        setConfig("StrictHostKeyChecking", "no")
        connect(10_000)
    }
    private val udpgw = UdpGatewayServer.start(0)
    private val log = TunnelStatusLog()
    private val server = ProxyServer(session, UdpGatewayConfig(true, "localhost", listOf(udpgw.port())), log, LogForwarder.INSTANCE)
    /**
     * start returns the SOCKS port that both tests connect to.
     */
    private val port = server.start()

    @After
    fun tearDown() {
        server.stop()
        session.disconnect()
        udpgw.close()
        sshd.stop(true)
    }

    @Test
    fun connectRequestsGoThroughTheSession() {
        val web = LoopbackServers.http("page")
        val reply = SocksTunnelClient.openSocksTunnel("127.0.0.1", port, "127.0.0.1", web.localPort).use {
            it.getOutputStream().write("GET / HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
            // Reads to end of stream, which comes because the HTTP server sends Connection: close
            // and closes the socket.
            it.getInputStream().readBytes().decodeToString()
        }
        assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.endsWith("page"))
    }

    @Test
    fun udpAssociateRelaysDatagramsThroughUdpgw() {
        // The probe runs before any association, and the status must then be READY.
        server.probeUdpGateway()
        assertEquals(UdpGatewayStatus.READY, gatewayState().status)
        val echo = LoopbackServers.udpEcho()
        SocksTunnelClient.openSocksUdpAssociation(port, "127.0.0.1").use { association ->
            DatagramSocket().use { client ->
                client.soTimeout = 10_000
                val datagram = ByteBuffer.allocate(14).put(byteArrayOf(0, 0, 0, 1, 127, 0, 0, 1))
                    .putShort(echo.localPort.toShort()).put("ping".toByteArray()).array()
                client.send(DatagramPacket(datagram, datagram.size, association.relayAddress))
                val reply = DatagramPacket(ByteArray(512), 512)
                client.receive(reply)
                // The reply starts with the same 10-byte header, so the payload begins at offset
                // 10.
                assertEquals("echo:ping", String(reply.data, 10, reply.length - 10))
                // A fragmented datagram (FRAG 1) is dropped, not relayed.
                datagram[2] = 1
                client.send(DatagramPacket(datagram, datagram.size, association.relayAddress))
                // A short timeout, since receive is expected to time out.
                client.soTimeout = 500
                assertTrue(runCatching { client.receive(reply) }.isFailure)
            }
        }
        // After relaying, the gateway has moved from READY to ACTIVE.
        assertEquals(UdpGatewayStatus.ACTIVE, gatewayState().status)
    }

    /**
     * Relies on logger.secondary being a StateFlow holding a UdpGatewayRuntimeState.
     */
    private fun gatewayState() = (LogForwarder.INSTANCE.logger.secondary as StateFlow<*>).value as UdpGatewayRuntimeState
}
