package app.tunnel

import app.callback.DialogCallback
import app.tunnel2.LogForwarder
import app.tunnel2.LoopbackServers
import app.tunnel2.ProxyServer
import app.tunnel2.UdpGatewayConfig
import com.jcraft.jsch.JSch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import udpgw.UdpGatewayServer
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The LAN gateway in front of the SSH engine's local SOCKS server, over a JSch session
 * to MINA sshd on 127.0.0.1: HTTP proxy on 8787 and SOCKS5 on 8788 reach a loopback web server.
 */
class LanGatewayTest {
    private val sshd = LoopbackServers.sshd()
    private val session = JSch().getSession(LoopbackServers.USER, "127.0.0.1", sshd.port).apply {
        setPassword(LoopbackServers.PASSWORD)
        setConfig("StrictHostKeyChecking", "no")
        connect(10_000)
    }
    // The badvpn-udpgw stand-in behind the SSH server carries the SOCKS5 UDP associations.
    private val udpgw = UdpGatewayServer.start(7302)
    private val socks = ProxyServer(session, UdpGatewayConfig(true, "127.0.0.1", listOf(7302)), TunnelStatusLog(), LogForwarder.INSTANCE)
    private val gateway = LanGateway("127.0.0.1", socks.start(), 256) { }.also { it.start() }
    private val web = LoopbackServers.http("page")

    @After
    fun tearDown() {
        gateway.close()
        web.close()
        socks.stop()
        udpgw.close()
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
    fun socks5UdpAssociateCarriesADatagramBothWays() {
        val echo = LoopbackServers.udpEcho()
        Socket("127.0.0.1", 8788).use { control ->
            control.soTimeout = 10_000
            val out = control.getOutputStream()
            val input = DataInputStream(control.getInputStream())
            out.write(byteArrayOf(5, 1, 0))
            input.readFully(ByteArray(2))
            out.write(byteArrayOf(5, 3, 0, 1, 0, 0, 0, 0, 0, 0))
            val head = ByteArray(10).also { input.readFully(it) }
            assertEquals(0, head[1].toInt())
            val relay = InetSocketAddress(InetAddress.getByAddress(head.copyOfRange(4, 8)), ((head[8].toInt() and 255) shl 8) or (head[9].toInt() and 255))
            DatagramSocket().use { client ->
                client.soTimeout = 10_000
                val datagram = ByteBuffer.allocate(14).put(byteArrayOf(0, 0, 0, 1, 127, 0, 0, 1))
                    .putShort(echo.localPort.toShort()).put("ping".toByteArray()).array()
                client.send(DatagramPacket(datagram, datagram.size, relay))
                val reply = DatagramPacket(ByteArray(512), 512)
                client.receive(reply)
                assertEquals("echo:ping", String(reply.data, 10, reply.length - 10))
            }
        }
        echo.close()
    }

    /** A client the accept loop takes from [address] (one this machine can't have); it is handed on or closed. */
    private class Peer(private val address: InetAddress) : Socket() {
        @Volatile var closed = false
        override fun getInetAddress(): InetAddress = address
        override fun setTcpNoDelay(on: Boolean) {}
        override fun setSoTimeout(timeout: Int) {}
        override fun close() { closed = true }
    }

    @Test
    fun onlyClientsFromTheLocalNetworkAreServed() {
        val local = listOf("127.0.0.1", "169.254.0.9", "10.0.0.5", "172.16.1.1", "192.168.43.2", "fe80::1", "fd12::1", "fc00::1").map(InetAddress::getByName)
        val public = listOf("203.0.113.7", "172.32.0.1", "2001:db8::1", "fe00::1").map(InetAddress::getByName)
        val peers = (local + public).map(::Peer)
        val waiting = ArrayDeque(peers)
        val listener = object : ServerSocket() {
            override fun accept(): Socket = waiting.removeFirstOrNull() ?: run { close(); throw SocketException("no more clients") }
        }
        val served = CopyOnWriteArrayList<InetAddress>()
        val handedOn = CountDownLatch(local.size)
        gateway.acceptLoop(listener, object : DialogCallback {
            override fun invoke(client: Any?): Any? {
                served += (client as Socket).inetAddress
                handedOn.countDown()
                return Unit
            }
        })
        assertTrue(handedOn.await(10, TimeUnit.SECONDS))
        assertEquals(local.toSet(), served.toSet())
        assertTrue(peers.drop(local.size).all { it.closed })
    }

    @Test
    fun oneDeviceHoldsAtMost48ConnectionsAndAnIdleOneMakesRoom() {
        val held = (1..48).map { Socket("127.0.0.1", 8787).apply { soTimeout = 10_000 } }
        try {
            // The 49th connection of the same device is closed at once: none of its 48 is idle.
            Socket("127.0.0.1", 8787).use { extra ->
                extra.soTimeout = 10_000
                assertEquals(-1, extra.getInputStream().read())
            }
            assertEquals(48, gateway.connectionsPerAddress[InetAddress.getByName("127.0.0.1")])
            // One of them has been idle for 30 s: the next connection is served in its place.
            val idle = gateway.activeConnections.values.first { it.socket.port == held[0].localPort }
            idle.lastActivity.set(System.nanoTime() - TimeUnit.SECONDS.toNanos(30))
            val reply = Socket("127.0.0.1", 8787).use {
                it.getOutputStream().write("GET http://127.0.0.1:${web.localPort}/ HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".toByteArray())
                it.getInputStream().readBytes().decodeToString()
            }
            assertTrue(reply, reply.endsWith("page"))
            assertEquals(-1, held[0].getInputStream().read())
        } finally {
            held.forEach { it.close() }
        }
    }

    @Test
    fun requestsTheGatewayCannotServeAreAnsweredAndClosed() {
        // A SOCKS5 client that offers only username/password authentication.
        Socket("127.0.0.1", 8788).use { socket ->
            socket.soTimeout = 10_000
            socket.getOutputStream().write(byteArrayOf(5, 1, 2))
            assertArrayEquals(byteArrayOf(5, 0xFF.toByte()), socket.getInputStream().readBytes())
        }
        // An HTTP request line that is not "method target version".
        Socket("127.0.0.1", 8787).use { socket ->
            socket.soTimeout = 10_000
            socket.getOutputStream().write("GET /\r\nHost: x\r\n\r\n".toByteArray())
            assertTrue(socket.getInputStream().readBytes().decodeToString().startsWith("HTTP/1.1 400 Bad Request"))
        }
    }
}
