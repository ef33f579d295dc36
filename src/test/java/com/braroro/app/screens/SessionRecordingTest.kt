/*
 * Checks how sessions are written to the history repository. One test drives the app's shared
 * tunnel manager through a LAN gateway connect, a network switch and a reconnect, and waits for
 * the app to update a single stored row. Two tests feed TunnelState values straight into a
 * SessionManager built here from the shared services. The last plants a crash recorded by the
 * system and expects the next start's exit report in the log. Network state comes from
 * Robolectric's ConnectivityManager shadow, which onNetwork resets before each change.
 */
package com.braroro.app.screens

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import app.AppServices
import androidx.lifecycle.c0_2
import app.tunnel.ConnectionState
import app.tunnel.ExitKind
import app.tunnel.SessionManager
import app.tunnel.TunnelState
import com.braroro.app.data.model.SessionHistoryEntry
import com.braroro.app.data.model.SessionHistoryStatus
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class SessionRecordingTest {
    @org.junit.Before fun freshInstall() = ScreensHost.freshInstall()

    /** The device's one network, by transport (Wi-Fi or cellular). */
    private fun onNetwork(transport: Int) {
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        manager.clearAllNetworks()
        // The id is derived from the transport, so Wi-Fi and cellular appear as two different
        // networks and switching between them counts as a network change.
        val network = ShadowNetwork.newInstance(transport + 1)
        manager.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 0, 0, true, NetworkInfo.State.CONNECTED))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        manager.setNetworkCapabilities(network, capabilities)
    }

    /** Waits until the app's session manager has stored a row that matches. */
    private fun awaitEntry(match: (SessionHistoryEntry) -> Boolean): SessionHistoryEntry {
        // singleOrNull gives null when there are zero or several rows, so the wait also requires
        // the session to stay a single row; if nothing ever matches, idleUntil times out and the
        // !! below throws.
        val stored = { runBlocking { AppServices.sessionHistoryRepository.entries.first() }.singleOrNull()?.takeIf(match) }
        ScreensHost.idleUntil { stored() != null }
        return stored()!!
    }

    @Test
    fun theAppRecordsTheSessionItsTunnelRuns() = runBlocking {
        onNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        val tunnels = AppServices.getTunnelManager()
        tunnels.connectLanGateway("127.0.0.1", 8788, false)
        tunnels.confirmConnected()
        awaitEntry { it.status == SessionHistoryStatus.CONNECTED }
        onNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        // The switch to cellular comes before this reconnect, so the row should count one
        // reconnect and one network change, as the final assertion checks.
        tunnels.reconnect("Network changed")
        awaitEntry { it.reconnectCount == 1 }
        tunnels.connectLanGateway("127.0.0.1", 8788, true)
        tunnels.confirmConnected()
        awaitEntry { it.status == SessionHistoryStatus.CONNECTED }
        tunnels.disconnect()
        val entry = awaitEntry { it.status == SessionHistoryStatus.DISCONNECTED }
        assertEquals(listOf(1, 1), listOf(entry.reconnectCount, entry.networkChanges))
        assertNotNull(entry.connectedAtMillis)
        assertNotNull(entry.endedAtMillis)
    }
    /**
     * Every state has the same config id and name, so all calls belong to one session; up is the
     * upload counter that the manager turns into uploadBytes.
     */
    private fun state(status: ConnectionState, up: Long = 0, error: String? = null) =
        TunnelState(status, "cfg-1", "Office", 5_000L, up, 0L, "ssh", null, null, false, false, error)

    /**
     * Built from the same AppServices repositories that the assertions read, so the rows it writes
     * are the ones checked.
     */
    private fun manager() = SessionManager(
        RuntimeEnvironment.getApplication(), AppServices.getTunnelManager(), AppServices.getConfigRepository(),
        AppServices.sessionHistoryRepository, GlobalScope, AppServices.getLogManager(),
    )

    @Test
    fun aSessionIsRecordedWithItsReconnectsAndEnd() = runBlocking {
        val manager = manager()
        for (s in listOf(state(ConnectionState.CONNECTING), state(ConnectionState.CONNECTED, 100),
                state(ConnectionState.RECONNECTING, 40), state(ConnectionState.CONNECTED, 90), state(ConnectionState.DISCONNECTED, 90))) {
            SessionManager.onTunnelState(manager, s)
        }
        // Read without polling: the row is expected to be stored by the time the onTunnelState
        // calls return.
        val entry = AppServices.sessionHistoryRepository.entries.first().single()
        assertEquals("Office", entry.configName)
        assertEquals(SessionHistoryStatus.DISCONNECTED, entry.status)
        // RECONNECTING followed by CONNECTED counts as one reconnect; the first CONNECTED does not
        // count.
        assertEquals(1, entry.reconnectCount)
        assertNotNull(entry.endedAtMillis)
        // 100 bytes, then the counter reset to 40 (all new), then 50 more.
        assertEquals(190L, entry.uploadBytes)
    }

    @Test
    fun aFailureIsRecordedWithItsReason() = runBlocking {
        val manager = manager()
        SessionManager.onTunnelState(manager, state(ConnectionState.CONNECTING))
        SessionManager.onTunnelState(manager, state(ConnectionState.FAILED, error = "TLS password rejected"))
        val entry = AppServices.sessionHistoryRepository.entries.first().single()
        assertEquals(SessionHistoryStatus.FAILED, entry.status)
        // The raw error text is not kept; the test expects it to be recorded as this reason.
        assertEquals("Account authentication failed", entry.endReason)
    }

    @Test
    fun aCrashTheSystemRecordedIsLoggedByTheNextStart() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(context.packageName)
                .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(System.currentTimeMillis()).setDescription("boom").build(),
        )
        // What the start launches into its session manager (AppServices.init): the exit report first.
        val start = GlobalScope.launch { c0_2(manager(), null, 14).invoke(this) }
        val logged = { AppServices.getLogManager().entries.value.map { it.message } }
        ScreensHost.idleUntil { ExitKind.CRASH.message in logged() }
        // Cancelled once the message is logged, since the job launched on GlobalScope could
        // otherwise run on past this test.
        start.cancel()
        assertTrue(ExitKind.CRASH.message in logged())
        // The description given to the builder comes back as the exit detail line.
        assertTrue("Exit detail: boom" in logged())
    }
}
