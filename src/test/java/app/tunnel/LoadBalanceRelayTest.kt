/*
 * Tests the load-balancing SOCKS gateway. The end-to-end test sends SOCKS5 connections from
 * roundTrip through a LoadBalanceRelay to two local SOCKS5 leg servers, and on to an echo server.
 * It then checks each leg's upload counter in snapshot. The other two tests call
 * LoadBalancer.selectLeg directly. Every server is started through listen and recorded in servers,
 * and the gateway is kept in relay, so that tearDown closes all of them even after a failed
 * assertion.
 */
package app.tunnel

import com.braroro.app.data.model.LoadBalanceStrategy
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The load-balance gateway against two stand-in legs: each leg is a small SOCKS5 server on
 * 127.0.0.1 (what an SSH or Xray leg offers locally), the target an echo server. Waits for the
 * AppServices cycle (LoadBalanceRelay, ConnectionPump, LegConnector); move to src/test/java/app/tunnel
 * then.
 */
class LoadBalanceRelayTest {
    /**
     * listen adds every server it opens here; closing them in tearDown also ends their accept
     * loops.
     */
    private val servers = mutableListOf<ServerSocket>()
    /**
     * Kept as a field rather than a local so that tearDown can close the gateway.
     */
    private var relay: LoadBalanceRelay? = null

    @After
    fun tearDown() {
        relay?.close()
        // Each close is wrapped on its own, so one failure does not stop the rest; legA is already
        // closed by the first test.
        servers.forEach { runCatching { it.close() } }
    }

    @Test
    fun trafficReachesTheTargetThroughEitherLegAndMovesOffALegThatIsDown() {
        // Copies the client's bytes back until the client stops sending, so one line written comes
        // back as that line.
        val echo = listen { client -> client.getInputStream().copyTo(client.getOutputStream()) }
        val legA = socksLeg()
        val legB = socksLeg()
        // Read by leg A's endpoint lambda; setting it to null below is how the test takes leg A
        // down.
        val endpointA = AtomicReference<Pair<String, Int>?>("127.0.0.1" to legA.localPort)
        // ROUND_ROBIN is what sends the first two connections one to each leg, which the two
        // upload checks below rely on.
        val gateway = LoadBalanceRelay(
            listOf(
                LoadBalanceLeg("lb-a", "A") { endpointA.get() },
                LoadBalanceLeg("lb-b", "B") { "127.0.0.1" to legB.localPort },
            ),
            16,
            LoadBalanceStrategy.ROUND_ROBIN,
            { },
            { },
        )
        relay = gateway
        // start returns the local port the gateway listens on; roundTrip connects to it.
        val port = gateway.start()

        // Round robin: two connections, one per leg.
        repeat(2) { assertEquals("hello $it", roundTrip(port, echo.localPort, "hello $it")) }
        val both = gateway.snapshot().perLeg
        assertTrue(both.getValue("lb-a").uploadBytes > 0)
        assertTrue(both.getValue("lb-b").uploadBytes > 0)

        // Leg A goes down: its endpoint is gone and its server closed. New connections still
        // reach the target, all through leg B.
        endpointA.set(null)
        // The server is closed as well as the endpoint cleared, so a connection to leg A's old
        // port would fail too.
        legA.close()
        val bBefore = gateway.snapshot().perLeg.getValue("lb-b").uploadBytes
        val aBefore = gateway.snapshot().perLeg.getValue("lb-a").uploadBytes
        repeat(3) { assertEquals("again $it", roundTrip(port, echo.localPort, "again $it")) }
        // Leg A's upload count must stay unchanged: none of the three new connections went through
        // it.
        assertEquals(aBefore, gateway.snapshot().perLeg.getValue("lb-a").uploadBytes)
        assertTrue(gateway.snapshot().perLeg.getValue("lb-b").uploadBytes > bBefore)
    }

    @Test
    fun failoverPrefersTheFirstLegUntilItFails() {
        val balancer = LoadBalancer(arrayListOf("lb-a", "lb-b"), LoadBalanceStrategy.FAILOVER)
        // The lambda gives the open-connection count per leg, 0 here; the excluded set holds legs
        // already tried.
        assertEquals("lb-a", balancer.selectLeg(emptySet(), { _: String -> 0 }))
        assertEquals("lb-b", balancer.selectLeg(setOf("lb-a"), { _: String -> 0 }))
    }

    @Test
    fun leastConnectionsPicksTheQuieterLeg() {
        val balancer = LoadBalancer(arrayListOf("lb-a", "lb-b"), LoadBalanceStrategy.LEAST_CONNECTIONS)
        val open = mapOf("lb-a" to 3, "lb-b" to 1)
        // lb-a has 3 open connections and lb-b has 1, so lb-b is chosen.
        assertEquals("lb-b", balancer.selectLeg(emptySet(), { id: String -> open.getValue(id) }))
    }

    /** A SOCKS5 client exchange through the gateway: no auth, CONNECT 127.0.0.1:[target], one line. */
    private fun roundTrip(gatewayPort: Int, target: Int, text: String): String =
        Socket("127.0.0.1", gatewayPort).use { socket ->
            socket.soTimeout = 5000
            val out = socket.getOutputStream()
            val input = DataInputStream(socket.getInputStream())
            // SOCKS5 greeting: version 5, one method offered, method 0 (no authentication).
            out.write(byteArrayOf(5, 1, 0))
            assertEquals(5, input.readUnsignedByte())
            assertEquals(0, input.readUnsignedByte())
            out.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (target ushr 8).toByte(), target.toByte()))
            // The reply must carry version 5 and status 0 (success).
            assertEquals(5, input.readUnsignedByte())
            assertEquals(0, input.readUnsignedByte())
            // Skips the rest of the reply, which is assumed to hold an IPv4 bound address:
            // reserved, type, 4 address bytes, 2 port bytes.
            input.readFully(ByteArray(8))
            // The newline is what lets readLine below return once the echo comes back.
            out.write((text + "\n").toByteArray())
            input.bufferedReader().readLine()
        }

    /** A leg's local SOCKS5 server: no auth, CONNECT to an IPv4 target, then bytes both ways. */
    private fun socksLeg(): ServerSocket = listen { client ->
        val input = DataInputStream(client.getInputStream())
        val out = client.getOutputStream()
        // Version byte, read and not checked.
        input.readUnsignedByte()
        // Reads the method count, then that many method bytes.
        input.readFully(ByteArray(input.readUnsignedByte()))
        out.write(byteArrayOf(5, 0))
        // Skips version, command, reserved and address type, so only IPv4 requests are read
        // correctly.
        input.readFully(ByteArray(4))
        val address = ByteArray(4).also { input.readFully(it) }
        val port = input.readUnsignedShort()
        // Connects to whatever address and port the client asked for.
        Socket(InetAddress.getByAddress(address), port).use { upstream ->
            out.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            // A second thread copies target to client while this thread copies client to target.
            val back = thread { pipe(upstream.getInputStream(), out) }
            pipe(input, upstream.getOutputStream())
            // Half-closing toward the echo server lets its copy finish and close, which ends the
            // back pipe.
            runCatching { upstream.shutdownOutput() }
            back.join(5000)
        }
    }

    /**
     * Errors are swallowed because either side may close first.
     */
    private fun pipe(from: InputStream, to: OutputStream) {
        runCatching { from.copyTo(to) }
        runCatching { to.flush() }
    }

    private fun listen(handle: (Socket) -> Unit): ServerSocket {
        // Port 0 takes any free port, backlog 50, bound to loopback only.
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        servers += server
        thread(isDaemon = true) {
            while (!server.isClosed) {
                // accept throws once the server is closed, which ends the loop.
                val client = runCatching { server.accept() }.getOrNull() ?: break
                // Each client gets its own daemon thread and is closed after the handler; handler
                // errors are swallowed.
                thread(isDaemon = true) { client.use { runCatching { handle(it) } } }
            }
        }
        return server
    }
}
