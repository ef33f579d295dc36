package app.tunnel

import app.tunnel.ui.ProxyRequestHandler
import app.tunnel2.LogForwarder
import app.tunnel2.LoopbackServers
import app.tunnel2.ProxyServer
import app.tunnel2.UdpGatewayConfig
import com.jcraft.jsch.JSch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.DataInputStream
import java.net.InetAddress
import java.net.Socket

/**
 * The LAN gateway (issue 13) in front of the SSH engine's local SOCKS server, over a JSch session
 * to MINA sshd on 127.0.0.1: HTTP proxy on 8787 and SOCKS5 on 8788 reach a loopback web server.
 */
class LanGatewayTest {
    private val sshd = LoopbackServers.sshd()
    private val session = JSch().getSession(LoopbackServers.USER, "127.0.0.1", sshd.port).apply {
        setPassword(LoopbackServers.PASSWORD)
        setConfig("StrictHostKeyChecking", "no")
        connect(10_000)
    }
    private val socks = ProxyServer(session, UdpGatewayConfig(false, "localhost", listOf(7300)), TunnelStatusLog(), LogForwarder.INSTANCE)
    private val gateway = LanGateway("127.0.0.1", socks.start(), 256) { }.also { it.start() }
    private val web = LoopbackServers.http("page")

    @After
    fun tearDown() {
        gateway.close()
        web.close()
        socks.stop()
        session.disconnect()
        sshd.stop(true)
    }

    @Test
    fun httpProxyClientFetchesAPage() {
        val reply = Socket("127.0.0.1", 8787).use {
            it.getOutputStream().write("GET http://127.0.0.1:${web.localPort}/ HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".toByteArray())
            it.getInputStream().readBytes().decodeToString()
        }
        assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.endsWith("page"))
    }

    @Test
    fun socks5ClientFetchesAPage() {
        val reply = Socket("127.0.0.1", 8788).use { socket ->
            val out = socket.getOutputStream()
            val input = DataInputStream(socket.getInputStream())
            out.write(byteArrayOf(5, 1, 0))
            assertEquals(5, input.readUnsignedByte())
            assertEquals(0, input.readUnsignedByte())
            out.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (web.localPort shr 8).toByte(), web.localPort.toByte()))
            val head = ByteArray(10).also { input.readFully(it) }
            assertEquals(0, head[1].toInt())
            out.write("GET / HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
            input.readBytes().decodeToString()
        }
        assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.endsWith("page"))
    }

    @Test
    fun onlyLocalNetworkClientsAreServed() {
        val allowed = ProxyRequestHandler(1, LocalAddresses.INSTANCE, LocalAddresses::class.java, "isAllowedPeer", "isAllowedPeer(Ljava/net/InetAddress;)Z", 0, 0, 4)
        for (address in listOf("127.0.0.1", "192.168.43.2", "10.0.0.5", "172.16.1.1", "169.254.0.9", "fd12::1")) {
            assertEquals(address, true, allowed.invoke(InetAddress.getByName(address)))
        }
        for (address in listOf("8.8.8.8", "2001:4860::8888")) {
            assertEquals(address, false, allowed.invoke(InetAddress.getByName(address)))
        }
    }

    @Test
    fun oneDeviceHoldsAtMost48Connections() {
        val held = (1..48).map { Socket("127.0.0.1", 8787) }
        Thread.sleep(300)
        assertEquals(48, gateway.connectionsPerAddress[InetAddress.getByName("127.0.0.1")])
        // The 49th connection of the same device is served only by evicting an idle one of its own.
        Socket("127.0.0.1", 8787).use { Thread.sleep(300) }
        assertFalse((gateway.connectionsPerAddress[InetAddress.getByName("127.0.0.1")] ?: 0) > 48)
        held.forEach { it.close() }
    }
}
