// Draft: needs TunnelController (engine) in the build; move to src/test/java/app/tunnel/ then.
package app.tunnel

import app.tunnel2.TunnelFailure
import app.tunnel2.TunnelSuccess
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.SshConfig
import com.braroro.app.data.model.TunnelConfig
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** TunnelManager's state rules: the user text for a failure, promotion to CONNECTED, and a stop that sticks. */
@RunWith(RobolectricTestRunner::class)
class TunnelManagerTest {
    /** The engines' sockets are protected by the VPN service, which the system has created. */
    @get:org.junit.Rule val vpn = com.braroro.app.host.VpnServiceUp()
    private val log = TunnelStatusLog()
    private val manager = TunnelManager(log, CoroutineScope(Dispatchers.Default))

    @Test
    fun aRefusedSshPortFailsWithTheUserMessage() = runBlocking {
        // Nothing listens on the port once the probe socket is closed.
        val port = ServerSocket(0).use { it.localPort }
        val config = TunnelConfig(type = ConfigType.SSH, name = "Home", ssh = SshConfig("127.0.0.1", port, "user", "secret"))
        val result = manager.connectWithConfig(config, false)
        assertTrue(result is TunnelFailure)
        assertEquals(ConnectionState.FAILED, manager.state.value.status)
        assertEquals("SSH port refused the connection. Check host and port.", manager.state.value.lastError)
    }

    @Test
    fun withoutTheVpnServiceTheEnginesSocketIsRefusedBeforeItConnects() = runBlocking {
        vpn.stop()
        val sshd = app.tunnel2.LoopbackServers.sshd()
        val heads = java.util.concurrent.CopyOnWriteArrayList<String>()
        val proxy = app.tunnel2.LoopbackServers.proxy(sshd.port, heads)
        try {
            // A payload config: SshSocketFactory makes the socket, and with no VPN service it is not protected.
            val inject = com.braroro.app.data.model.InjectConfig(com.braroro.app.data.model.InjectMode.PROXY, "CONNECT [host_port] [protocol][crlf][crlf]", "127.0.0.1", proxy.localPort)
            val ssh = SshConfig("127.0.0.1", sshd.port, app.tunnel2.LoopbackServers.USER, app.tunnel2.LoopbackServers.PASSWORD)
            assertTrue(manager.connectWithConfig(TunnelConfig(type = ConfigType.SSH, name = "Home", ssh = ssh, inject = inject), false) is TunnelFailure)
            val refusal = org.junit.Assert.assertThrows(java.io.IOException::class.java) { app.tunnel2.SshSocketFactory(ssh, inject, log).createSocket("127.0.0.1", sshd.port) }
            assertEquals("VPN socket protection failed", refusal.message)
            // Nothing went out: the proxy was never asked to connect.
            assertTrue(heads.isEmpty() && sshd.activeSessions.isEmpty())
        } finally {
            proxy.close()
            sshd.stop(true)
        }
    }

    @Test
    fun aRoutableGatewayIsConfirmedAndAReconnectAfterStopIsIgnored() = runBlocking {
        assertTrue(manager.connectLanGateway("127.0.0.1", 8788, false) is TunnelSuccess)
        assertEquals(ConnectionState.CONNECTING, manager.state.value.status)
        assertTrue(manager.confirmConnected())
        assertEquals(ConnectionState.CONNECTED, manager.state.value.status)
        manager.disconnect()
        manager.reconnect("Network changed")
        assertEquals(ConnectionState.DISCONNECTED, manager.state.value.status)
        assertFalse(manager.confirmConnected())
    }
}
