/*
 * Robolectric tests of the log panel, statistics, network tools and diagnostics screens, each
 * running with a tunnel that TunnelManager has connected and confirmed. sshTunnelUp connects to a
 * loopback MINA sshd, and lanTunnelUp connects as a LAN client to a loopback SOCKS server that
 * forwards to a chosen port. Every server a test starts is put in the servers list, and tearDown
 * closes it after disconnecting the tunnel and resetting TunnelController and the HevSocks5Tunnel
 * flags. The screens update once a second, so checks made while a tunnel runs use secondsUntil,
 * which advances the main looper one second per poll until the condition holds.
 */
package com.braroro.app.screens

import android.view.View
import android.widget.TextView
import app.AppServices
import app.diagnostics.DiagnosticsFragment
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.RuntimeEnvironment
import android.net.NetworkInfo
import android.net.NetworkCapabilities
import android.net.ConnectivityManager
import app.home.HomeFragment
import app.nettools.NetToolsFragment
import app.tunnel.worker.TunnelStatsFragment
import app.tunnel2.LoopbackServers
import app.tunnel2.TunnelController
import app.tunnel2.TunnelSuccess
import app.tunnel2.UdpGatewayStatus
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.data.model.AppSettings
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.InjectConfig
import com.braroro.app.data.model.InjectMode
import com.braroro.app.data.model.SshConfig
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.nativebridge.HevSocks5Tunnel
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.apache.sshd.core.CoreModuleProperties
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import udpgw.UdpGatewayServer

/**
 * The log panel, statistics, network tools and diagnostics with a tunnel up: the tunnel manager
 * connects as the tunnel service has it do, to an sshd or to a SOCKS server on this machine.
 */
@RunWith(RobolectricTestRunner::class)
class ToolScreensTest {
    /** The engines' sockets are protected by the VPN service, which the system has created. */
    @get:org.junit.Rule val vpn = com.braroro.app.host.VpnServiceUp()
    @org.junit.Before fun freshInstall() = ScreensHost.freshInstall()

    private val tunnels get() = AppServices.getTunnelManager()
    /**
     * Every server or socket a test opens goes here; tearDown closes each one inside runCatching,
     * so one failed close does not stop the others.
     */
    private val servers = ArrayList<AutoCloseable>()

    @After
    fun tearDown() {
        // The tunnel is disconnected before the servers it uses are closed.
        ScreensHost.offMain { tunnels.disconnect() }
        TunnelController.resetState()
        HevSocks5Tunnel.loaded = false
        // Cleared so that the byte counts one test sets do not carry into the next.
        HevSocks5Tunnel.counters = null
        servers.forEach { runCatching { it.close() } }
    }

    /** Runs the main looper a second on at a time (the screens tick once a second) until the condition holds. */
    private fun secondsUntil(condition: () -> Boolean) =
        ScreensHost.idleUntil(15_000) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); condition() }

    /** An SSH tunnel to a loopback sshd (whose login banner is [banner]), connected and confirmed. */
    private fun sshTunnelUp(banner: String? = null, wrongPasswordFirst: Boolean = false) {
        // Stands for a device with the tun2socks library, so the SSH tunnel can route the device.
        HevSocks5Tunnel.loaded = true
        val sshd = LoopbackServers.sshd()
        servers += AutoCloseable { sshd.stop(true) }
        // The banner is set through MINA's WELCOME_BANNER property, so the sshd sends it at login.
        if (banner != null) CoreModuleProperties.WELCOME_BANNER.set(sshd, banner)
        fun config(password: String) = TunnelConfig(type = ConfigType.SSH, name = "Office",
            ssh = SshConfig("127.0.0.1", sshd.port, LoopbackServers.USER, password), inject = InjectConfig(InjectMode.DIRECT))
        runBlocking {
            // A failed login with a wrong password comes first, so that an error line appears in
            // the log before the successful run.
            if (wrongPasswordFirst) assertFalse(tunnels.connectWithConfig(config("wrong"), false) is TunnelSuccess)
            assertTrue(tunnels.connectWithConfig(config(LoopbackServers.PASSWORD), false) is TunnelSuccess)
            assertTrue(tunnels.confirmConnected())
        }
    }

    /** A LAN-client tunnel whose SOCKS endpoint carries every connection to [webPort] on this machine. */
    private fun lanTunnelUp(webPort: Int) {
        // Added to the servers list so that tearDown closes it.
        val socks = LoopbackServers.socks(webPort).also { servers += it }
        runBlocking {
            assertTrue(tunnels.connectLanGateway("127.0.0.1", socks.localPort, false) is TunnelSuccess)
            assertTrue(tunnels.confirmConnected())
        }
    }

    /** Opens the log panel's menu and picks the item titled [title]. */
    private fun pickFromLogMenu(activity: MainActivity, title: String) {
        activity.requireViewById<View>(R.id.logActionButton).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        // single() throws unless exactly one menu item has the title.
        val item = (0 until menu.size()).map { menu.getItem(it) }.single { it.title == title }
        // The listener is called directly through the shadow popup, and then the looper is idled
        // so the screen can act on the pick.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).onMenuItemClickListener.onMenuItemClick(item)
        ScreensHost.idle()
    }

    @Test
    fun logPanelShowsAndFiltersTheRunsLines() {
        val activity = ScreensHost.start()
        // The log panel belongs to the home screen, found by its fragment tag screen:home.
        val panel = (activity.supportFragmentManager.findFragmentByTag("screen:home") as HomeFragment).logsController!!
        // The banner mixes HTML tags and a script tag across three lines; the asserts expect the
        // text kept, every tag removed and the script content dropped.
        sshTunnelUp(banner = "<font color=\"red\">Welcome</font>\nto the\n<b>test server</b><script>alert(1)</script>", wrongPasswordFirst = true)
        val text = { panel.logText.text.toString() }
        secondsUntil { text().contains("Connection is ready.") }
        assertTrue(text(), text().contains("ERR SSH login failed. Check account."))
        // The server's banner, every line of it, cleaned of its markup.
        assertTrue(text(), text().contains("Server message:\nWelcome\nto the\ntest server\n") && !text().contains("alert"))
        // With errors only chosen, the ready line drops out of the panel while the ERR line stays.
        pickFromLogMenu(activity, activity.getString(R.string.log_menu_errors_only))
        secondsUntil { !text().contains("Connection is ready.") }
        assertTrue(text(), text().contains("ERR SSH login failed. Check account."))
        assertFalse(text(), text().contains("Welcome"))
    }

    @Test
    fun logPanelFollowsTheTailOnlyWhileTheReaderIsAtTheBottom() {
        val activity = ScreensHost.start()
        val panel = (activity.supportFragmentManager.findFragmentByTag("screen:home") as HomeFragment).logsController!!
        val scroll = panel.logScroll
        val text = { panel.logText.text.toString() }
        // The largest scrollY the panel can reach: the text's height minus the scroll view's
        // height.
        val bottom = { panel.logText.height - scroll.height }
        sshTunnelUp()
        // bottom() > 0 makes sure the text is taller than its view, so following the tail actually
        // moves the scroll position.
        secondsUntil { text().contains("Connection is ready.") && bottom() > 0 && scroll.scrollY == bottom() }
        assertEquals(bottom(), scroll.scrollY)
        // The reader scrolls up: the lines of the disconnect keep the place.
        scroll.scrollTo(0, 0)
        ScreensHost.offMain { tunnels.disconnect() }
        secondsUntil { text().contains("Disconnected.") }
        assertEquals(0, scroll.scrollY)
        // Back at the bottom, the panel follows the next run's lines again.
        scroll.scrollTo(0, bottom())
        // The LAN tunnel forwards to a listening socket that never accepts, and that is enough for
        // the tunnel to connect.
        lanTunnelUp(ServerSocket(0).also { servers += it }.localPort)
        secondsUntil { text().endsWith("Connection is ready.") && scroll.scrollY == bottom() }
        assertEquals(bottom(), scroll.scrollY)
    }

    @Test
    fun logPanelMenuCopiesClearsAndTurnsAutoPingLogsOnAndThePanelFolds() {
        val activity = ScreensHost.start()
        val panel = (activity.supportFragmentManager.findFragmentByTag("screen:home") as HomeFragment).logsController!!
        lanTunnelUp(ServerSocket(0).also { servers += it }.localPort)
        val text = { panel.logText.text.toString() }
        secondsUntil { text().contains("Connection is ready.") }
        pickFromLogMenu(activity, activity.getString(R.string.log_menu_copy_logs))
        val clipboard = activity.getSystemService(android.content.ClipboardManager::class.java)
        // The copy puts exactly the text the panel shows on the clipboard.
        assertEquals(text(), clipboard!!.primaryClip!!.getItemAt(0).text.toString())
        pickFromLogMenu(activity, activity.getString(R.string.log_menu_clear_logs))
        secondsUntil { !text().contains("Connection is ready.") }
        // Clearing empties the log manager's entries, not only the panel's text.
        assertTrue(AppServices.logManager.entries.value.isEmpty())
        // The switch the menu item flips is saved in the settings.
        pickFromLogMenu(activity, activity.getString(R.string.log_auto_ping_off))
        assertTrue(panel.autoScrollSwitch.isChecked)
        // The setting is written asynchronously, so the test waits before checking it.
        ScreensHost.idleUntil { runBlocking { AppServices.getSettingsRepository().settingsFlow.first() }.autoPingLogs }
        assertTrue(runBlocking { AppServices.getSettingsRepository().settingsFlow.first() }.autoPingLogs)
        // Hide folds the controls away; Show brings them back.
        activity.requireViewById<View>(R.id.logToggleButton).performClick()
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.logControlBar).visibility)
        activity.requireViewById<View>(R.id.logToggleButton).performClick()
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.logControlBar).visibility)
    }

    @Test
    fun statisticsShowTheCountersMovingAndThePublicIpThroughTheTunnel() {
        // The web server answers the public-IP check with this three-line body, from which the
        // screen is expected to show the ip value.
        val web = LoopbackServers.http("fl=1\nip=203.0.113.7\nts=1\n").also { servers += it }
        lanTunnelUp(web.localPort)
        val stats = ScreensHost.open(ScreensHost.start(), R.id.drawer_statistics) as TunnelStatsFragment
        val binding = stats.binding
        assertEquals(stats.getString(R.string.stats_connection_format, stats.getString(R.string.stats_secure_tunnel)), binding.connectionText.text.toString())
        // The screen's total line uses the second and fourth entries: 1024 bytes shows as 1.0 KB
        // and 2048 bytes as 2.0 KB.
        HevSocks5Tunnel.counters = longArrayOf(0, 1024, 0, 2048)
        secondsUntil { binding.totalText.text.toString() == stats.getString(R.string.stats_total_format, "1.0 KB", "2.0 KB") }
        HevSocks5Tunnel.counters = longArrayOf(0, 3072, 0, 6144)
        secondsUntil { binding.totalText.text.toString() == stats.getString(R.string.stats_total_format, "3.0 KB", "6.0 KB") }
        // The speed line shows the change between the two readings: 3072 − 1024 = 2048 bytes (2.0
        // KB) and 6144 − 2048 = 4096 bytes (4.0 KB).
        assertEquals(stats.getString(R.string.stats_speed_format, "2.0 KB", "4.0 KB"), binding.speedText.text.toString())
        ScreensHost.click(binding.root, R.id.checkIpButton)
        secondsUntil { binding.publicIpValue.text.toString() == "203.0.113.7" }
        assertEquals("203.0.113.7", binding.publicIpValue.text.toString())
        // The button is enabled again once the check has finished.
        assertTrue(binding.checkIpButton.isEnabled)
    }

    @Test
    fun publicIpCheckWithoutATunnelAsksToConnectFirst() {
        val stats = ScreensHost.open(ScreensHost.start(), R.id.drawer_statistics) as TunnelStatsFragment
        ScreensHost.click(stats.binding.root, R.id.checkIpButton)
        // Without a tunnel, the check is answered at once with the connect-first message, so no
        // waiting is needed.
        assertEquals(stats.getString(R.string.stats_public_ip_connect_first), stats.binding.publicIpValue.text.toString())
    }

    @Test
    fun networkToolsReportAnOpenAndAClosedLoopbackPort() {
        val open = ServerSocket(0).also { servers += it }
        lanTunnelUp(open.localPort)
        val tools = ScreensHost.open(ScreensHost.start(), R.id.drawer_network_tools) as NetToolsFragment
        val binding = tools.binding!!
        val result: TextView = binding.hintText
        // The result is judged only by its text colour: green for an open port, red for a closed
        // one.
        val green = tools.requireContext().getColor(R.color.green)
        val red = tools.requireContext().getColor(R.color.red)
        binding.nameInput.setText("127.0.0.1")
        binding.valueInput.setText(open.localPort.toString())
        ScreensHost.click(binding.root, R.id.runManualTestButton)
        ScreensHost.idleUntil { result.currentTextColor == green }
        assertEquals(green, result.currentTextColor)
        // The socket is bound and closed again, so nothing is listening on this port.
        val closedPort = ServerSocket(0).use { it.localPort }
        binding.valueInput.setText(closedPort.toString())
        ScreensHost.click(binding.root, R.id.runManualTestButton)
        ScreensHost.idleUntil { result.currentTextColor == red }
        assertEquals(red, result.currentTextColor)
    }

    @Test
    fun diagnosticsRedrawTheNetworksThatComeAndGoWhileTheScreenIsOpen() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // All networks are cleared so that the screen opens with no network and shows
        // net_unavailable.
        shadowOf(connectivity).clearAllNetworks()
        val diagnostics = ScreensHost.open(ScreensHost.start(), R.id.drawer_diagnostics) as DiagnosticsFragment
        val networks = { diagnostics.networksText!!.text.toString() }
        assertEquals(diagnostics.getString(R.string.net_unavailable), networks())
        // A Wi-Fi network comes: the screen's network callback hears of it.
        val network = ShadowNetwork.newInstance(3)
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        // The test calls the screen's registered callbacks itself, picking them out by their
        // NetworkCallbackAdapter type.
        val callbacks = shadowOf(connectivity).networkCallbacks.filterIsInstance<app.diagnostics.NetworkCallbackAdapter>()
        callbacks.forEach { it.onAvailable(network) }
        // The callback's redraw is queued on the main looper, so the looper is idled before the
        // check.
        ScreensHost.idle()
        assertEquals(diagnostics.getString(R.string.net_wifi), networks())
        callbacks.forEach { it.onLost(network) }
        ScreensHost.idle()
        assertEquals(diagnostics.getString(R.string.net_unavailable), networks())
    }

    @Test
    fun diagnosticsShowTheTunnelState() {
        // A udpgw behind the sshd, on the port saved in the settings.
        val udpgwPort = ServerSocket(0).use { it.localPort }
        servers += UdpGatewayServer.start(udpgwPort)
        // The port is saved before the SSH tunnel connects, so the tunnel uses the saved udpgw
        // port.
        runBlocking { AppServices.getSettingsRepository().saveSettings(AppSettings(udpGatewayPorts = "$udpgwPort")) }
        sshTunnelUp()
        val diagnostics = ScreensHost.open(ScreensHost.start(), R.id.drawer_diagnostics) as DiagnosticsFragment
        // The expected line holds the READY state and the gateway's address on 127.0.0.1.
        val udpgw = diagnostics.getString(R.string.diagnostics_udpgw_format, UdpGatewayStatus.READY.name, "127.0.0.1:$udpgwPort")
        ScreensHost.idleUntil { diagnostics.udpGatewayStatusText!!.text.toString() == udpgw }
        assertEquals(udpgw, diagnostics.udpGatewayStatusText!!.text.toString())
        assertEquals(diagnostics.getString(R.string.status_connected), diagnostics.tunnelStatusText!!.text.toString())
        assertEquals(diagnostics.requireContext().getColor(R.color.green), diagnostics.tunnelStatusText!!.currentTextColor)
        // The settings line is expected to end with the saved port written after localhost.
        assertTrue(diagnostics.settingsStatusText!!.text.toString().endsWith("localhost:$udpgwPort"))
    }
}
