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
    private val manager = TunnelManager(TunnelStatusLog(), CoroutineScope(Dispatchers.Default))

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
