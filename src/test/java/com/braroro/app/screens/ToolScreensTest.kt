package com.braroro.app.screens

import android.widget.TextView
import app.diagnostics.DiagnosticsFragment
import app.nettools.NetToolsFragment
import app.tunnel.ConnectionState
import app.tunnel.TunnelState
import app.tunnel.worker.TunnelStatsFragment
import com.braroro.app.R
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolScreensTest {
    @org.junit.Before fun freshInstall() = ScreensHost.freshInstall()

    @Test
    fun statisticsShowTheTunnelKindAndTotals() {
        val stats = ScreensHost.open(ScreensHost.start(), R.id.drawer_statistics) as TunnelStatsFragment
        stats.render(TunnelState(ConnectionState.CONNECTED, "c", "cfg", System.currentTimeMillis(), 1536L, 2048L, "xray-core", "127.0.0.1", 1080, true, false, null))
        assertEquals(stats.getString(R.string.stats_connection_format, stats.getString(R.string.stats_xray_tunnel)), stats.binding.connectionText.text.toString())
        assertEquals(stats.getString(R.string.stats_total_format, "1.5 KB", "2.0 KB"), stats.binding.totalText.text.toString())
    }

    @Test
    fun networkToolsReportAnOpenAndAClosedLoopbackPort() {
        val tools = ScreensHost.open(ScreensHost.start(), R.id.drawer_network_tools) as NetToolsFragment
        val binding = tools.binding!!
        val result: TextView = binding.manualTestResultText
        val green = tools.requireContext().getColor(R.color.green)
        val red = tools.requireContext().getColor(R.color.red)
        ServerSocket(0).use { open ->
            binding.manualHostInput.setText("127.0.0.1")
            binding.manualPortInput.setText(open.localPort.toString())
            ScreensHost.click(binding.root, R.id.runManualTestButton)
            ScreensHost.idleUntil { result.currentTextColor == green }
            assertEquals(green, result.currentTextColor)
        }
        val closedPort = ServerSocket(0).use { it.localPort }
        binding.manualPortInput.setText(closedPort.toString())
        ScreensHost.click(binding.root, R.id.runManualTestButton)
        ScreensHost.idleUntil { result.currentTextColor == red }
        assertEquals(red, result.currentTextColor)
    }

    @Test
    fun diagnosticsShowTheTunnelState() {
        val diagnostics = ScreensHost.open(ScreensHost.start(), R.id.drawer_diagnostics) as DiagnosticsFragment
        ScreensHost.idleUntil { diagnostics.appSettings != null }
        assertEquals(diagnostics.getString(R.string.diagnostics_standby), diagnostics.tunnelStatusText!!.text.toString())
        assertTrue(diagnostics.settingsStatusText!!.text.toString().contains("1.1.1.1"))
    }
}
