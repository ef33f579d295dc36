package com.braroro.app.screens

import app.AppServices
import app.tunnel.ConnectionState
import app.tunnel.SessionManager
import app.tunnel.TunnelState
import com.braroro.app.data.model.SessionHistoryStatus
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionRecordingTest {
    private fun state(status: ConnectionState, up: Long = 0, error: String? = null) =
        TunnelState(status, "cfg-1", "Office", 5_000L, up, 0L, "ssh", null, null, false, false, error)

    private fun manager() = SessionManager(
        RuntimeEnvironment.getApplication(), AppServices.getTunnelManager(), AppServices.getConfigRepository(),
        AppServices.sessionHistoryRepository, GlobalScope, AppServices.getLogManager(),
    )

    @Test
    fun aSessionIsRecordedWithItsReconnectsAndEnd() = runBlocking {
        ScreensHost.freshInstall()
        val manager = manager()
        for (s in listOf(state(ConnectionState.CONNECTING), state(ConnectionState.CONNECTED, 100),
                state(ConnectionState.RECONNECTING, 40), state(ConnectionState.CONNECTED, 90), state(ConnectionState.DISCONNECTED, 90))) {
            SessionManager.onTunnelState(manager, s)
        }
        val entry = AppServices.sessionHistoryRepository.entries.first().single()
        assertEquals("Office", entry.configName)
        assertEquals(SessionHistoryStatus.DISCONNECTED, entry.status)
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
        assertEquals("Account authentication failed", entry.endReason)
    }
}
