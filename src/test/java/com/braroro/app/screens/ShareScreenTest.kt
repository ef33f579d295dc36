/*
 * Robolectric tests of the share screen, run against real loopback servers: a MINA sshd, an HTTP
 * server answering "page", and the gateways on ports 8787 (HTTP proxy) and 8788 (SOCKS5) that
 * TunnelSharer opens. tunnelUp connects and confirms an SSH tunnel through the app's
 * TunnelManager, and sharing is then started either from the screen or directly through the
 * sharer. The tests read the screen's binding texts and Robolectric's records of toasts, dialogs,
 * started activities and started services. The LAN client path is followed through the confirm
 * dialog, the VPN consent result and the TunnelForegroundService intent, and a second
 * TunnelManager then connects to the gateway. Every test ends with sharing stopped, the tunnel
 * disconnected, the controller state reset, and both servers shut down.
 */
package com.braroro.app.screens

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import app.AppServices
import app.share.ShareTunnelFragment
import app.tunnel.HostState
import app.tunnel.LanShareState
import app.tunnel.LocalAddresses
import app.tunnel.SocksTunnelClient
import app.tunnel.TunnelManager
import app.tunnel.TunnelSharer
import app.tunnel.TunnelStatusLog
import app.tunnel2.LoopbackServers
import app.tunnel2.TunnelController
import app.tunnel2.TunnelSuccess
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.nativebridge.HevSocks5Tunnel
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.InjectConfig
import com.braroro.app.data.model.InjectMode
import com.braroro.app.data.model.SshConfig
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.service.TunnelForegroundService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.apache.sshd.server.SshServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import util.ServiceIntents
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket

/**
 * The share screen, opened from the drawer: sharing the SSH tunnel (to MINA sshd on 127.0.0.1) on
 * the LAN gateways, the guide, hotspot settings and address refresh, and the LAN client.
 */
@RunWith(RobolectricTestRunner::class)
class ShareScreenTest {
    /** The engines' sockets are protected by the VPN service, which the system has created. */
    @get:org.junit.Rule val vpn = com.braroro.app.host.VpnServiceUp()
    /**
     * Stays null unless tunnelUp ran, and tearDown stops it only when it is set.
     */
    private var sshd: SshServer? = null
    /**
     * JUnit creates a new test instance for each test, so each test gets its own HTTP server,
     * which tearDown closes.
     */
    private val web: ServerSocket = LoopbackServers.http("page")
    /**
     * Read anew from AppServices on every access rather than held in a field.
     */
    private val sharer: TunnelSharer get() = AppServices.getLanShareManager()

    @org.junit.Before fun freshInstall() = ScreensHost.freshInstall()

    @org.junit.Before fun newProcess() {
        // The user answered the notification prompt earlier, so the app's start asks nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The typed client target is kept in memory for the process's life; a new install has none.
        sharer.requestRoute("", "8788")
        // The phone has the native tun2socks library (its stand-in), so an SSH tunnel can route the
        // device and the tunnel manager confirms it as connected, as the tunnel service does.
        HevSocks5Tunnel.loaded = true
    }

    @After
    fun tearDown() {
        // Sharing is stopped before the tunnel it carries is disconnected, and both calls go
        // through ScreensHost.offMain.
        ScreensHost.offMain {
            sharer.stopSharing()
            AppServices.getTunnelManager().disconnect()
        }
        TunnelController.resetState()
        // The flag is cleared because newProcess sets it before every test.
        HevSocks5Tunnel.loaded = false
        sshd?.stop(true)
        web.close()
    }

    /** An SSH tunnel to the loopback sshd, up the way the tunnel service leaves it. */
    private fun tunnelUp() {
        val server = LoopbackServers.sshd().also { sshd = it }
        // Password login to the loopback sshd with InjectMode.DIRECT.
        val config = TunnelConfig(type = ConfigType.SSH, name = "Home", ssh = SshConfig("127.0.0.1", server.port, LoopbackServers.USER, LoopbackServers.PASSWORD), inject = InjectConfig(InjectMode.DIRECT))
        runBlocking {
            val manager = AppServices.getTunnelManager()
            // The result is put in the failure message so a failed connect shows why, and
            // confirmConnected must also report true.
            val result = manager.connectWithConfig(config, false)
            assertTrue("$result", result is TunnelSuccess)
            assertTrue(manager.confirmConnected())
        }
    }

    /**
     * Starts a new activity by default; a test that needs the activity for its shadow passes its
     * own.
     */
    private fun openShare(activity: MainActivity = ScreensHost.start()): ShareTunnelFragment =
        ScreensHost.open(activity, R.id.drawer_share) as ShareTunnelFragment

    private fun ShareTunnelFragment.tap(id: Int) = ScreensHost.click(binding.rootScroll, id)

    private fun ShareTunnelFragment.details() = binding.subtitleText.text.toString()

    /**
     * Sends a raw HTTP GET through a SOCKS5 tunnel at host:port to the web server. readBytes reads
     * until the stream ends, so the result is complete only once the far side closes the
     * connection.
     */
    private fun fetchThroughSocks(host: String, port: Int): String =
        SocksTunnelClient.openSocksTunnel(host, port, "127.0.0.1", web.localPort).use { socket ->
            socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
            socket.getInputStream().readBytes().decodeToString()
        }

    @Test
    fun sharingServesLoopbackClientsOverHttpAndSocksUntilStopped() {
        tunnelUp()
        val screen = openShare()
        // Before sharing starts, the footer shows the off state; on this screen footerText holds
        // the status and versionText holds the button label.
        assertEquals("Sharing is off", screen.binding.footerText.text.toString())
        screen.tap(R.id.toggleHostShareButton)
        // The first start shows the guide; its Start button starts sharing.
        ShadowDialog.getLatestDialog().requireViewById<View>(R.id.guideStartButton).performClick()
        // Sharing starts asynchronously, so the test waits for ACTIVE and for the details view to
        // be shown.
        ScreensHost.idleUntil { sharer.state.value.state == HostState.ACTIVE && screen.binding.subtitleText.isShown }
        val max = sharer.state.value.maxClients
        assertEquals("Sharing to 0 of $max devices", screen.binding.footerText.text.toString())
        assertEquals("Stop sharing", screen.binding.versionText.text.toString())
        val address = sharer.state.value.addresses.firstOrNull()
        // The expected details depend on whether the host has an interface address: without one, a
        // two-line hint is shown; with one, the address and both gateway ports are shown.
        val endpoints = if (address == null) "No hotspot address detected.\nTurn on the hotspot, then refresh the address."
            else "Hotspot address: $address\nHTTP proxy: $address:8787\nSOCKS5: $address:8788"
        assertEquals("$endpoints\nDevices: 0 of $max\nUp 0 B · Down 0 B", screen.details())

        // An open connection to the HTTP gateway counts as a device until it is closed, so the
        // count goes to 1 inside this block.
        Socket("127.0.0.1", 8787).use {
            ScreensHost.idleUntil { screen.binding.footerText.text.toString() == "Sharing to 1 of $max devices" }
            assertTrue(screen.details(), screen.details().contains("Devices: 1 of $max"))
        }
        val viaHttp = Socket("127.0.0.1", 8787).use {
            // The request line holds the absolute URL, as an HTTP proxy expects.
            it.getOutputStream().write("GET http://127.0.0.1:${web.localPort}/ HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".toByteArray())
            it.getInputStream().readBytes().decodeToString()
        }
        assertTrue(viaHttp, viaHttp.startsWith("HTTP/1.1 200") && viaHttp.endsWith("page"))
        val viaSocks = fetchThroughSocks("127.0.0.1", 8788)
        assertTrue(viaSocks, viaSocks.startsWith("HTTP/1.1 200") && viaSocks.endsWith("page"))
        // After both fetches are done the device count is back to 0, and the regex requires
        // non-zero byte counts both ways, since the leading digit is 1 to 9.
        val traffic = Regex("Devices: 0 of $max\nUp [1-9]\\d* B · Down [1-9]\\d* B$")
        ScreensHost.idleUntil { traffic.containsMatchIn(screen.details()) }
        assertTrue(screen.details(), traffic.containsMatchIn(screen.details()))

        // A second tap while sharing is active stops sharing, and the guide is not shown again.
        screen.tap(R.id.toggleHostShareButton)
        ScreensHost.idleUntil { screen.binding.footerText.text.toString() == "Sharing is off" }
        assertEquals("Start sharing", screen.binding.versionText.text.toString())
        assertEquals(View.GONE, screen.binding.subtitleText.visibility)
        // The HTTP gateway's port is closed, so a new connection is refused.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 8787).close() }
    }

    @Test
    fun theGuideKeepsDontShowAgainSoStartGoesStraightToSharing() {
        // No tunnel is up in this test, so a start can only be refused.
        val screen = openShare()
        screen.tap(R.id.openShareGuideButton)
        val guide = ShadowDialog.getLatestDialog()
        // Opened from its button the guide offers no Start.
        assertEquals(View.GONE, guide.requireViewById<View>(R.id.guideStartButton).visibility)
        // Tapping the row toggles its checkbox, which is saved under share_guide_dismissed once
        // the guide is cancelled.
        guide.requireViewById<View>(R.id.guideDontShowRow).performClick()
        guide.requireViewById<View>(R.id.guideCancelButton).performClick()
        ScreensHost.idle()
        assertTrue(AppServices.getUiStateStore().prefs.getBoolean("share_guide_dismissed", false))

        screen.tap(R.id.openShareGuideButton)
        val again = ShadowDialog.getLatestDialog()
        // A new dialog instance is shown, and its checkbox comes from the saved flag.
        assertNotSame(guide, again)
        assertTrue(again.requireViewById<CheckBox>(R.id.guideDontShowCheck).isChecked)
        again.requireViewById<View>(R.id.guideCancelButton).performClick()
        // Start no longer shows the guide first; with no tunnel up sharing is refused with the reason.
        screen.tap(R.id.toggleHostShareButton)
        val reason = "Connect SSH or Xray before sharing the tunnel."
        ScreensHost.idleUntil { ShadowToast.getTextOfLatestToast() == reason }
        assertEquals(reason, ShadowToast.getTextOfLatestToast())
        // The latest dialog is still the cancelled guide, so the start tap opened no new dialog.
        assertSame(again, ShadowDialog.getLatestDialog())
        // The refusal reason is shown in the footer as well as in the toast.
        assertEquals(reason, screen.binding.footerText.text.toString())
    }

    @Test
    fun hotspotSettingsOpenAndRefreshRereadsTheHostAddresses() {
        tunnelUp()
        val screen = openShare()
        screen.tap(R.id.openHotspotSettingsButton)
        assertEquals("android.settings.TETHER_SETTINGS", shadowOf(screen.requireActivity()).nextStartedActivity.action)

        // The address refresh button stays hidden until sharing is active.
        assertEquals(View.GONE, screen.binding.retryButton.visibility)
        // Sharing is started directly on the sharer, without going through the guide.
        runBlocking { sharer.startSharing().getOrThrow() }
        ScreensHost.idleUntil { screen.binding.retryButton.isShown }
        // The hotspot's address changed since sharing started (the host cannot change its
        // interfaces here): the state still holds the old one.
        @Suppress("UNCHECKED_CAST")
        val state = TunnelSharer::class.java.getDeclaredField("mutableState").apply { isAccessible = true }.get(sharer) as MutableStateFlow<LanShareState>
        state.update { it.copy(addresses = listOf("192.168.43.1")) }
        ScreensHost.idleUntil { screen.details().startsWith("Hotspot address: 192.168.43.1\n") }
        // The refresh rereads the host's addresses, and the asserts below compare them with
        // LocalAddresses.
        screen.tap(R.id.refreshHostAddressButton)
        ScreensHost.idleUntil { !screen.details().contains("192.168.43.1") }
        // This may be null on a host with no usable interface, which is why both the expected
        // state and the expected first line allow for it.
        val current = LocalAddresses.INSTANCE.localAddresses().firstOrNull()
        assertEquals(current, sharer.state.value.addresses.firstOrNull())
        val firstLine = if (current == null) "No hotspot address detected." else "Hotspot address: $current"
        assertEquals(firstLine, screen.details().lineSequence().first())
    }

    @Test
    fun withoutTetheringSettingsTheWirelessSettingsOpenAndWithNeitherAToastSaysSo() {
        val screen = openShare()
        val activity = screen.requireActivity()
        // With checkActivities on, Robolectric starts only intents that some activity resolves,
        // and none resolves for tether settings yet.
        shadowOf(activity.application).checkActivities(true)
        screen.tap(R.id.openHotspotSettingsButton)
        // Nothing starts, and the toast says the hotspot settings are missing.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("Hotspot settings are not available on this device", ShadowToast.getTextOfLatestToast())

        val wireless = Intent("android.settings.WIRELESS_SETTINGS")
        val settings = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "WirelessSettings" } }
        // A settings activity is registered for WIRELESS_SETTINGS, so the second tap can fall back
        // to it.
        shadowOf(activity.packageManager).addResolveInfoForIntent(wireless, settings)
        // The toast record is cleared so that the null check below shows the second tap made no
        // toast.
        ShadowToast.reset()
        screen.tap(R.id.openHotspotSettingsButton)
        assertEquals(wireless.action, shadowOf(activity).nextStartedActivity.action)
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aLanClientConnectsToTheRunningGatewayAfterConfirmAndVpnConsentAndDisconnects() {
        // One app plays both phones: it shares its SSH tunnel on 8787/8788, and its share screen
        // connects to that gateway as a LAN client, asking first because a tunnel is active.
        tunnelUp()
        // Sharing is started on the sharer, so the gateway is listening on 8787 and 8788 before
        // the screen opens.
        runBlocking { sharer.startSharing().getOrThrow() }
        val activity = ScreensHost.start()
        val screen = openShare(activity)
        // The port field shows 8788, which newProcess requested as the route.
        assertEquals("8788", screen.binding.detailText.text.toString())
        screen.binding.messageText.setText("127.0.0.1")
        screen.tap(R.id.toggleLanClientButton)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // The confirm dialog appears because a tunnel is active.
        assertEquals("Connecting to the shared tunnel stops the active tunnel.", confirm.requireViewById<android.widget.TextView>(android.R.id.message).text.toString())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ScreensHost.idle()
        val services = shadowOf(activity.application)
        // No service may start before the VPN consent comes back.
        assertNull(services.peekNextStartedService())
        val consent = shadowOf(activity).nextStartedActivityForResult
        // Answers the consent activity with RESULT_OK, which lets the screen go on and start the
        // service.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        ScreensHost.idleUntil { services.peekNextStartedService() != null }
        val start = services.nextStartedService
        assertEquals(TunnelForegroundService::class.java.name, start.component!!.className)
        assertEquals(ServiceIntents.ACTION_START_LAN_CLIENT, start.action)
        val host = start.getStringExtra(ServiceIntents.EXTRA_LAN_GATEWAY_HOST)!!
        val port = start.getIntExtra(ServiceIntents.EXTRA_LAN_GATEWAY_PORT, 0)
        // The intent carries the typed host and the default port, 8788.
        assertEquals("127.0.0.1" to 8788, host to port)

        // The client phone's tunnel manager takes the intent's gateway; its SOCKS endpoint is the
        // running gateway, which carries the page over the shared SSH tunnel.
        val client = TunnelManager(TunnelStatusLog(), CoroutineScope(Dispatchers.Default))
        // The cast throws if the connect did not return TunnelSuccess, and the SOCKS host and port
        // of the route are read from that result.
        val route = runBlocking { client.connectLanGateway(host, port, false).also { client.confirmConnected() } } as TunnelSuccess
        assertTrue(fetchThroughSocks(route.socksHost!!, route.socksPort!!).endsWith("page"))

        // Once this phone is the LAN client, the same button disconnects it.
        runBlocking {
            val manager = AppServices.getTunnelManager()
            // The foreground service is not run in this test, so the app's own manager is
            // connected as the LAN client here to put the screen into the client state.
            manager.connectLanGateway(host, port, false)
            manager.confirmConnected()
        }
        ScreensHost.idleUntil { screen.binding.statusText.text.toString() == "Disconnect" }
        assertEquals("Connected to the shared tunnel", screen.binding.titleText.text.toString())
        // The host field is disabled while the phone is connected as a client.
        assertFalse(screen.binding.messageText.isEnabled)
        screen.tap(R.id.toggleLanClientButton)
        // In the client state the same button sends the disconnect intent to the service.
        assertEquals(ServiceIntents.ACTION_DISCONNECT, services.nextStartedService.action)
    }

    @Test
    fun aLanClientStartsOnlyWithAValidTargetAndTheVpnConsent() {
        val activity = ScreensHost.start()
        val screen = openShare(activity)
        val services = shadowOf(activity.application)
        screen.tap(R.id.toggleLanClientButton)
        // The host field is empty at this point, so the host is refused first.
        assertEquals("Enter a valid hotspot address.", ShadowToast.getTextOfLatestToast())
        screen.binding.messageText.setText("192.168.43.1")
        // 70000 is above the highest port 65535, so the port is refused.
        screen.binding.detailText.setText("70000")
        screen.tap(R.id.toggleLanClientButton)
        assertEquals("Enter a valid SOCKS5 port.", ShadowToast.getTextOfLatestToast())
        // Invalid input stops before the VPN consent is asked for.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        screen.binding.detailText.setText("8788")
        screen.tap(R.id.toggleLanClientButton)
        val consent = shadowOf(activity).nextStartedActivityForResult
        // A cancelled consent ends in a toast, and no service is started.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, Intent())
        ScreensHost.idle()
        assertEquals("VPN permission was not granted.", ShadowToast.getTextOfLatestToast())
        assertNull(services.peekNextStartedService())

        // With the consent given already and no tunnel to replace, the client starts at once.
        ShadowVpnService.setPrepareResult(null)
        try {
            val dialogs = ShadowDialog.getShownDialogs().size
            screen.tap(R.id.toggleLanClientButton)
            // No tunnel is active, so no confirm dialog is added to the shown dialogs.
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
            assertEquals("192.168.43.1", services.nextStartedService.getStringExtra(ServiceIntents.EXTRA_LAN_GATEWAY_HOST))
        } finally {
            // The prepare result is reset in finally so that later tests see the default consent
            // behaviour, even if an assert fails.
            ShadowVpnService.reset()
        }
    }

    @Test
    fun clientSettingsAreSavedLoadedOnTheNextOpenAndForgotten() {
        val screen = openShare()
        screen.binding.messageText.setText("192.168.43.1")
        screen.binding.detailText.setText("8790")
        screen.tap(R.id.saveLanClientButton)
        // Saving finishes asynchronously, and the toast is the sign that it is done.
        ScreensHost.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Client settings saved", ShadowToast.getTextOfLatestToast())
        val saved = runBlocking { AppServices.lanClientSettings.loadDraft() }
        assertEquals("192.168.43.1" to "8790", saved?.host to saved?.port)

        // The app starts again: the new process has no typed target, so the screen loads the saved one.
        sharer.requestRoute("", "8788")
        val next = openShare()
        // The saved draft is loaded asynchronously into the new screen's fields.
        ScreensHost.idleUntil { next.binding.messageText.text.toString() == "192.168.43.1" }
        assertEquals("192.168.43.1", next.binding.messageText.text.toString())
        assertEquals("8790", next.binding.detailText.text.toString())

        next.tap(R.id.forgetLanClientButton)
        // Forgetting empties the host field, deletes the draft and puts the port back to 8788.
        ScreensHost.idleUntil { next.binding.messageText.text.isNullOrEmpty() }
        assertEquals("Saved client settings removed", ShadowToast.getTextOfLatestToast())
        assertNull(runBlocking { AppServices.lanClientSettings.loadDraft() })
        assertEquals("8788", next.binding.detailText.text.toString())
    }
}
