package app.tunnel

import android.os.SystemClock
import app.AppServices
import app.tunnel2.LoopbackServers
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.InjectConfig
import com.braroro.app.data.model.InjectMode
import com.braroro.app.data.model.LoadBalanceGroup
import com.braroro.app.data.model.LoadBalanceStrategy
import com.braroro.app.data.model.SshConfig
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.screens.ScreensHost
import kotlinx.coroutines.runBlocking
import org.apache.sshd.server.SshServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

/**
 * The load-balance manager as the tunnel service runs it (start(group, a, b)), with SSH legs
 * against loopback sshd servers: a start with one leg down, a start with both down, and the health
 * check that finds a dead leg and reconnects it with backoff.
 */
@RunWith(RobolectricTestRunner::class)
class LoadBalanceManagerTest {
    /** The engines' sockets are protected by the VPN service, which the system has created. */
    @get:org.junit.Rule val vpn = com.braroro.app.host.VpnServiceUp()
    private val servers = mutableListOf<SshServer>()
    private lateinit var manager: LoadBalancer2

    @Before
    fun setUp() {
        AppServices.init(RuntimeEnvironment.getApplication())
        ScreensHost.freshInstall()
        manager = AppServices.getLoadBalanceManager()
    }

    @After
    fun tearDown() {
        runBlocking { manager.stop() }
        servers.forEach { it.stop(true) }
    }

    private fun sshd(port: Int = 0): SshServer = LoopbackServers.sshd(port).also { servers += it }

    private fun ssh(name: String, port: Int) = TunnelConfig(
        type = ConfigType.SSH,
        name = name,
        ssh = SshConfig("127.0.0.1", port, LoopbackServers.USER, LoopbackServers.PASSWORD),
        inject = InjectConfig(InjectMode.DIRECT),
    )

    /** A loopback port nothing listens on: connects to it are refused. */
    private fun closedPort(): Int = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

    private fun start(a: TunnelConfig, b: TunnelConfig) =
        runBlocking { manager.start(LoadBalanceGroup(name = "Pair", primaryConfigId = a.id, secondaryConfigId = b.id, strategy = LoadBalanceStrategy.ROUND_ROBIN), a, b) }

    private fun fetch(gateway: Int, page: Int): String =
        SocksTunnelClient.openSocksTunnel("127.0.0.1", gateway, "127.0.0.1", page).use { socket ->
            socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
            socket.getInputStream().readBytes().decodeToString()
        }

    @Test
    fun aGroupRunsDegradedOnOneLegAndFailsToStartOnlyWhenBothLegsFail() {
        val page = LoopbackServers.http("one leg")
        val gateway = start(ssh("Office", sshd().port), ssh("Home", closedPort())).getOrThrow().port
        val state = manager.state.value
        assertEquals(LoadBalanceStatus.DEGRADED, state.status)
        assertEquals(LoadBalanceLegStatus.ACTIVE, state.legA!!.status)
        assertEquals(LoadBalanceLegStatus.FAILED, state.legB!!.status)
        // Leg B has no endpoint: every connection goes through leg A.
        repeat(2) { assertTrue(fetch(gateway, page.localPort).endsWith("one leg")) }
        assertEquals(0L, manager.balancer!!.snapshot().perLeg.getValue("lb-b").uploadBytes)

        val failed = start(ssh("Office", closedPort()), ssh("Home", closedPort()))
        assertEquals(
            "Load Balance could not start. Office: SSH connection refused. Home: SSH connection refused.",
            failed.exceptionOrNull()!!.message,
        )
        assertEquals(LoadBalanceStatus.ERROR, manager.state.value.status)
        assertEquals(failed.exceptionOrNull()!!.message, manager.state.value.error)
        assertNull(manager.balancer)
        assertNull(manager.legA)
    }

    @Test
    fun theHealthCheckFindsADeadLegWithin8SecondsAndReconnectsItWithBackoff() {
        val legB = sshd()
        val port = legB.port
        start(ssh("Office", sshd().port), ssh("Home", port)).getOrThrow()
        val b = manager.legB!!
        legB.stop(true)
        servers.remove(legB)

        // The monitor's pass (every 8 s) finds the leg down and tries at once; the first failure
        // waits 0 ms.
        ScreensHost.idleUntil(12_000) { b.retryCount == 1 && !b.reconnecting }
        assertTrue(manager.logger.entries.value.any { it.message == "Load Balance Home is down, reconnecting..." })
        assertEquals(1, b.retryCount)
        assertEquals(SystemClock.elapsedRealtime(), b.nextRetryAt)
        assertNull(b.endpoint)

        // Each further failure waits longer: 5, 10, then 20 s, where it stays. A pass within the
        // wait tries nothing.
        for ((failures, wait) in listOf(2 to 5_000L, 3 to 10_000L, 4 to 20_000L, 5 to 20_000L)) {
            manager.checkLeg(b)
            ScreensHost.idleUntil { !b.reconnecting }
            assertEquals(failures, b.retryCount)
            assertEquals(SystemClock.elapsedRealtime() + wait, b.nextRetryAt)
            manager.checkLeg(b)
            assertFalse(b.reconnecting)
            ShadowSystemClock.advanceBy(Duration.ofMillis(wait))
        }
        assertEquals(LoadBalanceLegStatus.FAILED, manager.state.value.legB!!.status)
        assertEquals(LoadBalanceStatus.DEGRADED, manager.state.value.status)

        // The server is back: the next pass reconnects the leg and clears its backoff.
        sshd(port)
        manager.checkLeg(b)
        ScreensHost.idleUntil { !b.reconnecting }
        assertEquals(0, b.retryCount)
        assertEquals(0L, b.nextRetryAt)
        assertTrue(b.handle!!.isOpen())
        assertEquals("127.0.0.1", b.endpoint!!.first)
        assertEquals(LoadBalanceStatus.ACTIVE, manager.state.value.status)
    }
}
