/*
 * Drives TunnelForegroundService end to end under Robolectric. Each test saves a config, picks it
 * on Home and presses buttons, then checks the TunnelManager state, the notifications, the log and
 * the sessions on a loopback Apache SSHD server. Robolectric does not start services by itself, so
 * click, deliver and deliverStarts take each queued start intent from the shadow application and
 * hand it to one ServiceController per service. A coroutine collects every status the manager
 * emits into statuses, and the sshd forwarding filter records each host:port the tunnel asks it to
 * open. Timed behaviour is driven by stepping the main looper's clock, and freshInstall and
 * tearDown both reset the process-wide singletons.
 */
package com.braroro.app.service

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import app.AppServices
import app.home.HomeFragment
import app.service.coroutine.ReconnectLoop
import app.tunnel.ConnectionState
import app.tunnel.SocksTunnelClient
import app.tunnel.TunnelHelpers
import app.tunnel2.LoopbackServers
import app.tunnel2.TunnelController
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.data.model.AppSettings
import com.braroro.app.data.model.AutoPingMethod
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.InjectConfig
import com.braroro.app.data.model.InjectMode
import com.braroro.app.data.model.SshConfig
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.data.model.XrayConfig
import com.braroro.app.data.model.XrayNetwork
import com.braroro.app.data.model.XrayProtocol
import com.braroro.app.host.NewProcess
import com.braroro.app.host.ShadowVpnBuilder
import com.braroro.app.host.ShadowProtectingVpnService
import org.robolectric.annotation.Config
import com.braroro.app.data.model.LoadBalanceGroup
import app.session.SessionHistoryFragment
import com.braroro.app.nativebridge.HevSocks5Tunnel
import com.braroro.app.screens.ScreensHost
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.apache.sshd.common.session.Session
import org.apache.sshd.common.util.net.SshdSocketAddress
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.forward.StaticDecisionForwardingFilter
import org.apache.sshd.server.forward.TcpForwardingFilter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPopupMenu

/**
 * The tunnel service as the app runs it: Home (or the system) sends the intents, the service runs
 * the config through TunnelManager and the SSH engine against an sshd on 127.0.0.1, and the state
 * comes back in Home's header, the notifications and the log.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowProtectingVpnService::class])
class TunnelServiceTest {
    /**
     * A fresh directory for each test, removed afterwards; the xray test puts its server files and
     * its lib folder here.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * These are getters, not stored values, so each access asks again instead of keeping the first
     * result.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = AppServices.getTunnelManager()
    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)!!
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Every status the watcher saw, in order and with repeats; tests compare statuses.distinct()
     * and clear it before the phase they check. A thread-safe list because the collector appends
     * on whichever thread emits while the test thread reads.
     */
    private val statuses = CopyOnWriteArrayList<ConnectionState>()
    /**
     * Null until the first delivered intent creates the service; deliver reuses it afterwards, so
     * the service is created once and then gets each start.
     */
    private var service: ServiceController<TunnelForegroundService>? = null
    /**
     * Created by deliverStarts on the first VPN start and reused afterwards, like service.
     */
    private var vpnService: ServiceController<TunnelVpnService>? = null
    /** The starts the VPN service got: the one that brings it up before a connect, then each route. */
    private val vpnStarts = CopyOnWriteArrayList<Intent>()
    /**
     * Increases by one for each start, so each startCommand gets a new id, as the system would
     * give.
     */
    private var startId = 0
    /**
     * Cancelled first in tearDown, so the statuses of teardown's disconnect are not collected.
     */
    private lateinit var watcher: Job
    private lateinit var sshd: SshServer
    /**
     * The config as the repository stored it, with its assigned id; start intents and assertions
     * use config.id.
     */
    private lateinit var config: TunnelConfig
    /** The connections the sshd was asked to open for the tunnel, host:port; none leaves this machine. */
    private val forwarded = CopyOnWriteArrayList<String>()
    @Volatile private var forwardingRefused = false

    @Before
    fun freshInstall() {
        ScreensHost.freshInstall()
        // One JVM keeps one TunnelManager, engine and log: the last test's tunnel and lines go first.
        ScreensHost.offMain { manager.disconnect() }
        TunnelController.resetState()
        // Emptied so logged() only holds this test's lines; otherwise checks such as "X in
        // logged()" could match a line from an earlier test.
        AppServices.getLogManager().entriesState.value = emptyList()
        // The device has the native tun2socks library (its stand-in); no traffic counted yet.
        HevSocks5Tunnel.loaded = true
        HevSocks5Tunnel.counters = null
        // A new sshd on an ephemeral loopback port for each test, with LoopbackServers.USER and
        // PASSWORD; tearDown stops it.
        sshd = LoopbackServers.sshd()
        sshd.forwardingFilter = object : StaticDecisionForwardingFilter(true) {
            override fun canConnect(type: TcpForwardingFilter.Type, address: SshdSocketAddress, session: Session): Boolean {
                forwarded += "${address.hostName}:${address.port}"
                return !forwardingRefused && address.hostName in setOf("127.0.0.1", "localhost")
            }
        }
        // The device must have an internet Wi-Fi default network before anything connects;
        // networkLost reads this network back.
        networkUp()
        // With Dispatchers.Unconfined, collect runs in this thread before launch returns, so the
        // state current at subscription is recorded first. That is why one test drops the first
        // distinct status.
        watcher = CoroutineScope(Dispatchers.Unconfined).launch { manager.state.collect { statuses += it.status } }
    }

    @After
    fun tearDown() {
        watcher.cancel()
        // Only the controllers this test created are destroyed; vpnService is null if a test
        // already destroyed it.
        service?.destroy()
        vpnService?.destroy()
        HevSocks5Tunnel.loaded = false
        HevSocks5Tunnel.counters = null
        TunnelController.resetState()
        // The next test (of any class) starts with no tunnel, as a fresh process would.
        ScreensHost.offMain { manager.disconnect() }
        ScreensHost.offMain { AppServices.getLoadBalanceManager().stop() }
        // Stops immediately, which closes any sessions still open.
        sshd.stop(true)
    }

    /**
     * The default SSH config "Office", with direct inject, to this test's sshd. Passing a wrong
     * password or another port gives the rejected-login and refused-port cases.
     */
    private fun saveConfig(password: String = LoopbackServers.PASSWORD, port: Int = sshd.port) = saveConfig(
        TunnelConfig(
            type = ConfigType.SSH, name = "Office", inject = InjectConfig(InjectMode.DIRECT),
            ssh = SshConfig("127.0.0.1", port, LoopbackServers.USER, password)
        )
    )

    private fun saveConfig(tunnel: TunnelConfig) {
        // Waits for the repository to store the config, and keeps the returned config rather than
        // the argument because the returned one carries the id.
        config = runBlocking { AppServices.configRepository.addConfig(tunnel) }
    }

    /** A page from a loopback web server, fetched through the tunnel's local SOCKS server. */
    private fun fetchThroughTheTunnel(body: String): String {
        // A loopback web server on an ephemeral port that answers with body.
        val web = LoopbackServers.http(body)
        // socksPort is only set once the tunnel is up, so this throws before CONNECTED. The SOCKS
        // connection to the web server's port goes through the sshd, and so it is recorded in
        // forwarded.
        return SocksTunnelClient.openSocksTunnel("127.0.0.1", manager.state.value.socksPort!!, "127.0.0.1", web.localPort).use {
            // readBytes reads until the server closes, so the result holds the headers and then
            // the body; callers check endsWith(body).
            it.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".toByteArray())
            it.getInputStream().readBytes().decodeToString()
        }
    }

    /** Home with the saved config picked, as the user leaves it before pressing Connect. */
    private fun homeWithConfigPicked(): MainActivity {
        val activity = ScreensHost.start()
        val home = activity.supportFragmentManager.findFragmentByTag("screen:home") as HomeFragment
        // The picker is only usable once Home lists the saved config.
        ScreensHost.idleUntil { home.getItems().isNotEmpty() }
        ScreensHost.click(activity.window.decorView, R.id.startButton)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The listener is called directly with the first menu item, the config saved before this
        // call.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
        ScreensHost.idle()
        return activity
    }

    /** A press on Home; the user gives the VPN consent if asked, and the intent sent to the tunnel service is delivered. */
    private fun click(activity: MainActivity, id: Int) {
        ScreensHost.click(activity.window.decorView, id)
        // Any activity started for a result other than a permission request is taken as the VPN
        // consent and answered with RESULT_OK. Permission requests are left unanswered. The
        // sequence ends when no started activity is left.
        generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .filter { it.intent.action?.endsWith("REQUEST_PERMISSIONS") != true }
            .forEach { consent ->
                shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
                // The consent leads to a service start; this waits until that start is queued, so
                // the deliverStarts below finds it.
                ScreensHost.idleUntil { shadowOf(app).peekNextStartedService() != null }
            }
        deliverStarts()
    }

    /** The system's part: the service the intent names is created once and gets each start. */
    private fun deliver(intent: Intent): TunnelForegroundService {
        val running = service ?: Robolectric.buildService(TunnelForegroundService::class.java, intent).create().also { service = it }
        // Flags 0 and the next startId, as for a plain system start.
        running.withIntent(intent).startCommand(0, ++startId)
        ScreensHost.idle()
        // One start can queue more, such as the VPN service's; they are delivered before this
        // returns, so deliver and deliverStarts call each other until the queue is empty.
        deliverStarts()
        return running.get()
    }

    /** Delivers what the app has started since: the tunnel service's intents and the VPN service's. */
    private fun deliverStarts() {
        // The queue is drained into a list first; starts queued while one is being delivered are
        // handled by the nested deliverStarts inside deliver.
        for (intent in generateSequence { shadowOf(app).nextStartedService }.toList()) {
            // Intents for any other component are taken off the queue and dropped.
            when (intent.component?.className) {
                TunnelForegroundService::class.java.name -> deliver(intent)
                TunnelVpnService::class.java.name -> {
                    val vpn = vpnService ?: Robolectric.buildService(TunnelVpnService::class.java, intent).create().also { vpnService = it }
                    // Recorded before the start, so the VPN start id is its count: the first VPN
                    // start gets id 1, the route start id 2.
                    vpnStarts += intent
                    vpn.withIntent(intent).startCommand(0, vpnStarts.size)
                    ScreensHost.idle()
                }
            }
        }
    }

    private fun connectFromHome(): MainActivity {
        saveConfig()
        return homeWithConfigPicked().also { click(it, R.id.connectButton) }
    }

    private fun awaitStatus(status: ConnectionState, timeoutMs: Long = 15_000) {
        // Starts are delivered on every poll because the service may start the VPN service
        // part-way through a connect.
        ScreensHost.idleUntil(timeoutMs) { deliverStarts(); manager.state.value.status == status }
        // On a timeout the failure message shows lastError and the log, to tell why the status was
        // not reached.
        assertEquals("${manager.state.value.lastError} ${logged()}", status, manager.state.value.status)
    }

    /** Runs the main looper's clock on a second at a time (the service's waits) until [condition] holds. */
    private fun runClockUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        // Each poll moves the main looper's clock on one second, so delayed posts such as retry
        // waits and probe ticks fire.
        ScreensHost.idleUntil(timeoutMs) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); deliverStarts(); condition() }
        // The check is repeated after the wait, so a timeout fails the test here.
        assertTrue(condition())
    }

    /**
     * Null when no notification with that id is posted.
     */
    private fun title(id: Int): String? =
        notifications.getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    private fun logged(): List<String> = AppServices.getLogManager().entries.value.map { it.message }

    private fun networkUp() {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setDefaultNetworkActive(true)
        // The active network gets internet capability over Wi-Fi.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** The device's network goes away: no default network and every callback told. */
    private fun networkLost(): Network {
        // Requires the network that networkUp set up.
        val network = connectivity.activeNetwork!!
        shadowOf(connectivity).setDefaultNetworkActive(false)
        // The callbacks are copied first, since a callback may register or unregister while it is
        // told.
        shadowOf(connectivity).networkCallbacks.toList().forEach { it.onLost(network) }
        return network
    }

    private fun networkBack(network: Network) {
        shadowOf(connectivity).setDefaultNetworkActive(true)
        // Restores the same Network object that networkLost returned.
        shadowOf(connectivity).networkCallbacks.toList().forEach { it.onAvailable(network) }
    }

    /**
     * Each call replaces all the settings, so fields not passed take their defaults; that is why
     * each auto-ping call passes autoPingLogs = true again.
     */
    private fun saveSettings(settings: AppSettings) = runBlocking { AppServices.settingsRepository.saveSettings(settings) }

    @Test
    fun aVmessConfigConnectsFromHomeThroughTheXrayCore() {
        // The pids of running processes whose command ends in /v2ray. They are compared with the
        // set taken before the test, so processes already running do not count.
        fun v2rays() = ProcessHandle.allProcesses().filter { it.info().command().orElse("").endsWith("/v2ray") }.map { it.pid() }.toList().toSet()
        val running = v2rays()
        val id = UUID.randomUUID().toString()
        // LoopbackServers.v2ray gives the server process and its port.
        val (server, port) = LoopbackServers.v2ray(tmp.root, "vmess", id)
        // The host's part: the core's stand-in where the installer puts libxray.so.
        val info = AppServices.getAppContext().applicationInfo
        val installed = info.nativeLibraryDir
        // The app looks for the core in nativeLibraryDir; the test points it at a temporary folder
        // holding an executable libxray.so, and the finally block restores the real path.
        info.nativeLibraryDir = tmp.newFolder("lib").also { File("stubs/xray/libxray.sh").copyTo(File(it, "libxray.so")).setExecutable(true) }.path
        try {
            saveConfig(
                TunnelConfig(
                    type = ConfigType.VMESS, name = "Edge",
                    xray = XrayConfig(XrayProtocol.VMESS, "127.0.0.1", port, uuid = id, network = XrayNetwork.WS, path = "/ws"),
                )
            )
            val activity = homeWithConfigPicked()
            click(activity, R.id.connectButton)
            awaitStatus(ConnectionState.CONNECTED)
            assertEquals("xray-vmess", manager.state.value.engineMode)
            assertTrue(fetchThroughTheTunnel("hello through xray").endsWith("hello through xray"))
            // The readiness check's hang-up is no issue while the server is up.
            assertFalse(logged().toString(), "Xray connection issue." in logged())
            // The server goes away: the core's error after its start reaches the log as its class.
            server.destroy()
            // The test waits for the process to exit, so the next fetch meets no server.
            server.waitFor()
            // The fetch is expected to fail now; it runs only to make the core try to reach the
            // server.
            runCatching { fetchThroughTheTunnel("no server") }
            ScreensHost.idleUntil { "Xray connection issue." in logged() }
            assertTrue("Xray connection issue." in logged())
            // Disconnect ends the core: no v2ray is left running.
            click(activity, R.id.connectButton)
            awaitStatus(ConnectionState.DISCONNECTED)
            // The core has ended once the v2ray set matches the one taken before the test.
            ScreensHost.idleUntil { v2rays() == running }
            assertEquals(running, v2rays())
        } finally {
            info.nativeLibraryDir = installed
            // Destroyed again here in case the test failed before the server was stopped.
            server.destroy()
        }
    }

    @Test
    fun aConfigConnectsFromHomeThroughConnectingToConnectedInTheHeaderAndTheNotification() {
        // A payload config: the SSH socket is made by SshSocketFactory, through an HTTP proxy to the sshd.
        val proxy = LoopbackServers.proxy(sshd.port, CopyOnWriteArrayList())
        // The inject host and port point at the loopback proxy, which forwards to the sshd's port.
        saveConfig(TunnelConfig(
            type = ConfigType.SSH, name = "Office", ssh = SshConfig("127.0.0.1", sshd.port, LoopbackServers.USER, LoopbackServers.PASSWORD),
            inject = InjectConfig(InjectMode.PROXY, "CONNECT [host_port] [protocol][crlf][crlf]", "127.0.0.1", proxy.localPort),
        ))
        val activity = homeWithConfigPicked()
        val header = activity.requireViewById<TextView>(R.id.homeStatusText)
        val shown = CopyOnWriteArrayList<String>()
        // Every text the header shows is recorded, so states shown only briefly are still seen.
        header.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) { shown += s.toString() }
        })
        // udpgw off: the engine gives UDP over TCP, and the VPN service's tun2socks config says so.
        saveSettings(AppSettings(udpGatewayEnabled = false))
        click(activity, R.id.connectButton)
        // Read right after the click, before the connect completes, so the title is still the
        // connecting one.
        val foreground = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.notification_status_connecting), foreground.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        awaitStatus(ConnectionState.CONNECTED)
        ScreensHost.idleUntil { header.text.startsWith(app.getString(R.string.status_connected)) }

        val connectingThenConnected = listOf(R.string.status_connecting, R.string.status_connected).map { app.getString(R.string.home_status_format, app.getString(it), "Office") }
        // distinct, then filter, keeps the two expected header texts in the order they first
        // appeared; this checks that Connecting came before Connected.
        assertEquals(connectingThenConnected, shown.distinct().filter { it in connectingThenConnected })
        // drop(1) drops the status recorded when the watcher subscribed.
        assertEquals(listOf(ConnectionState.CONNECTING, ConnectionState.CONNECTED), statuses.distinct().drop(1))
        assertEquals(app.getString(R.string.notification_status_connected), title(TunnelForegroundService.NOTIFICATION_ID))
        assertEquals(1, sshd.activeSessions.size)
        assertTrue(fetchThroughTheTunnel("hello through ssh").endsWith("hello through ssh"))
        // The VPN service was up before the engine connected: the SSH socket to the proxy went out
        // protected (the log panel hides the engine's "socket protect applied=true." line).
        assertEquals("com.braroro.app.action.PROTECT_SOCKETS", vpnStarts.first().action)
        // A socket to the proxy's port is among those protected by the VPN service.
        assertTrue(ShadowProtectingVpnService.protectedSockets.any { it.port == proxy.localPort })
        // Then the VPN route is asked for the engine's local SOCKS endpoint: the TUN and tun2socks's config.
        assertEquals(manager.state.value.socksPort, vpnStarts.last().getIntExtra("extra_socks_port", 0))
        assertNotNull(TunnelHelpers.fallbackDispatcher)
        val tun2socks = File(vpnService!!.get().filesDir, "tun2socks.yml")
        ScreensHost.idleUntil { "Tun-to-socks active." in logged() }
        // The tun2socks config must hold the SOCKS port, then udp 'tcp', then mapdns, in that
        // order.
        assertTrue(tun2socks.readText(), tun2socks.readText().contains("port: ${manager.state.value.socksPort}\n  udp: 'tcp'\nmapdns:"))
        // Destroying the VPN service clears the primary dispatcher. The field is set to null so
        // tearDown does not destroy it a second time.
        vpnService!!.destroy()
        vpnService = null
        assertNull(TunnelHelpers.primaryDispatcher)
    }

    @Test
    fun aStartThatCannotRouteTheDeviceClosesTheEnginesSession() {
        // With the library not loaded, no full route is possible: the connect fails, and the SSH
        // session it opened must close.
        HevSocks5Tunnel.loaded = false
        connectFromHome()
        awaitStatus(ConnectionState.FAILED)
        assertEquals("Full-route VPN is unavailable on this device.", manager.state.value.lastError)
        ScreensHost.idleUntil { sshd.activeSessions.isEmpty() }
        assertTrue(sshd.activeSessions.isEmpty())
    }

    @Test
    fun aLanClientAGroupOrAConfigEndsTheSessionsItReplaces() {
        connectFromHome()
        awaitStatus(ConnectionState.CONNECTED)
        val first = sshd.activeSessions.single()
        // ServerSocket(0) is closed at once, so the gateway port is a free one that nothing
        // listens on.
        deliver(Intent(util.ServiceIntents.ACTION_START_LAN_CLIENT).putExtra(util.ServiceIntents.EXTRA_LAN_GATEWAY_HOST, "127.0.0.1")
            .putExtra(util.ServiceIntents.EXTRA_LAN_GATEWAY_PORT, ServerSocket(0).use { it.localPort }))
        // The LAN client replaces the SSH engine, so the sshd is left with no session.
        ScreensHost.idleUntil { manager.state.value.engineMode == "lan-client" && sshd.activeSessions.isEmpty() }
        assertEquals("lan-client", manager.state.value.engineMode)
        assertFalse(first.isOpen)

        // Back on SSH, then a group of two SSH legs replaces it.
        deliver(util.ServiceIntents.buildStartIntent(app, config.id))
        ScreensHost.idleUntil { manager.state.value.engineMode != "lan-client" && sshd.activeSessions.size == 1 }
        val single = sshd.activeSessions.single()
        // A second config with the same server under a new id, so the group has two legs to the
        // same sshd.
        val edge = runBlocking { AppServices.configRepository.addConfig(config.copy(id = UUID.randomUUID().toString(), name = "Edge")) }
        val group = runBlocking { AppServices.getLoadBalanceGroupRepository().saveGroup(LoadBalanceGroup(name = "Pair", primaryConfigId = config.id, secondaryConfigId = edge.id)) }
        deliver(util.ServiceIntents.buildLoadBalanceStartIntent(app, group.id))
        // The old single session must close once the group takes over.
        ScreensHost.idleUntil { manager.state.value.engineMode == "load-balance" && !single.isOpen }
        assertEquals("load-balance", manager.state.value.engineMode)
        assertFalse(single.isOpen)

        // A config in turn ends the group: its legs' sessions close.
        val legs = sshd.activeSessions.toList()
        // One session for each leg of the group.
        assertEquals(2, legs.size)
        deliver(util.ServiceIntents.buildStartIntent(app, config.id))
        ScreensHost.idleUntil { deliverStarts(); manager.state.value.engineMode != "load-balance" && legs.none { it.isOpen } }
        assertTrue(legs.none { it.isOpen })
    }

    @Test
    fun aSessionsTrafficIsRecordedInTheHistory() {
        connectFromHome()
        awaitStatus(ConnectionState.CONNECTED)
        // The engine counts bytes (the tun2socks stand-in: upload in slot 1, download in slot 3).
        HevSocks5Tunnel.counters = longArrayOf(0, 2048, 0, 4096)
        // Waiting for the download count ensures the engine has read the counters before the
        // session ends.
        ScreensHost.idleUntil { manager.state.value.downloadBytes == 4096L }
        // While the tunnel is connected, Connect on a new Home ends it, which closes the session
        // recorded in the history.
        click(ScreensHost.start(), R.id.connectButton)
        awaitStatus(ConnectionState.DISCONNECTED)
        val history = ScreensHost.open(ScreensHost.start(), R.id.drawer_session_history) as SessionHistoryFragment
        ScreensHost.idleUntil { history.binding!!.historyList.childCount == 1 }
        val stats = history.binding!!.historyList.getChildAt(0).requireViewById<TextView>(R.id.sessionStatsText).text.toString()
        // The entry shows 2048 bytes up and 4096 bytes down, formatted as the history formats
        // them.
        assertTrue(stats, stats.contains(app.getString(R.string.share_traffic_format, SessionHistoryFragment.formatBytes(2048), SessionHistoryFragment.formatBytes(4096))))
    }

    @Test
    fun disconnectOnHomeStopsTheEngineTheNotificationAndTheService() {
        val activity = connectFromHome()
        awaitStatus(ConnectionState.CONNECTED)
        click(activity, R.id.connectButton)
        awaitStatus(ConnectionState.DISCONNECTED)
        // The session close and the service stopping itself happen asynchronously, so the test
        // waits for both.
        ScreensHost.idleUntil { sshd.activeSessions.isEmpty() && shadowOf(service!!.get()).isStoppedBySelf }

        assertTrue(sshd.activeSessions.isEmpty())
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        // The foreground notification is removed when the service stops.
        assertNull(notifications.getNotification(TunnelForegroundService.NOTIFICATION_ID))
        assertTrue(activity.requireViewById<TextView>(R.id.homeStatusText).text.startsWith(app.getString(R.string.status_idle)))
    }

    @Test
    fun reconnectOnHomeBuildsAFreshTunnelAndPostsTheAlert() {
        val activity = connectFromHome()
        awaitStatus(ConnectionState.CONNECTED)
        val firstSession = sshd.activeSessions.single()
        // Cleared so only the statuses of the reconnect are compared.
        statuses.clear()

        click(activity, R.id.reconnectButton)
        awaitStatus(ConnectionState.CONNECTED)

        // Only RECONNECTING then CONNECTED: the tunnel never shows FAILED or DISCONNECTED in
        // between.
        assertEquals(listOf(ConnectionState.RECONNECTING, ConnectionState.CONNECTED), statuses.distinct())
        // The new tunnel replaces the first session, leaving exactly one open.
        ScreensHost.idleUntil { firstSession.isClosed }
        assertTrue(firstSession.isClosed)
        assertEquals(1, sshd.activeSessions.size)
        assertEquals(app.getString(R.string.notification_connected_title), title(TunnelForegroundService.ALERT_NOTIFICATION_ID))
    }

    @Test
    fun aLostNetworkWaitsAndReconnectsWhenItComesBack() {
        connectFromHome()
        awaitStatus(ConnectionState.CONNECTED)
        statuses.clear()

        val network = networkLost()
        // The clock is stepped until the loop logs that it is waiting for the network.
        runClockUntil { "Network unavailable. Waiting." in logged() }
        assertEquals(ConnectionState.RECONNECTING, manager.state.value.status)
        // No network, no attempt: the loop keeps waiting.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertEquals(listOf(ConnectionState.RECONNECTING), statuses.distinct())

        networkBack(network)
        // Once the network is back, the clock is stepped until the loop reconnects.
        runClockUntil { manager.state.value.status == ConnectionState.CONNECTED }
        assertEquals(listOf(ConnectionState.RECONNECTING, ConnectionState.CONNECTED), statuses.distinct())
        assertNotNull(notifications.getNotification(TunnelForegroundService.ALERT_NOTIFICATION_ID))
    }

    @Test
    fun theReconnectLoopGivesUpOnceTheWindowHasRunOut() {
        connectFromHome()
        awaitStatus(ConnectionState.CONNECTED)
        statuses.clear()
        val network = networkLost()
        runClockUntil { manager.state.value.status == ConnectionState.RECONNECTING }
        // The outage began longer ago than the shortest window (3 minutes) the setting allows.
        val tunnel = service!!.get()
        // reconnectStartedAt is moved three minutes back, so the next check after the network
        // returns finds the window used up.
        tunnel.reconnectStartedAt = System.currentTimeMillis() - 3 * 60_000L

        networkBack(network)
        runClockUntil { shadowOf(tunnel).isStoppedBySelf }
        // The loop stops instead of connecting, logs why, and the service stops itself, which
        // takes its notification away.
        assertTrue(logged().any { it.startsWith("Reconnect stopped after 3 minutes") })
        assertFalse(ConnectionState.CONNECTED in statuses)
        assertNull(notifications.getNotification(TunnelForegroundService.NOTIFICATION_ID))
    }

    @Test
    fun theReconnectWindowIsClampedToThreeToSixtyMinutes() {
        // A created but not started service, used only to hold reconnectStartedAt; it is assigned
        // to service so tearDown destroys it.
        val tunnel = Robolectric.buildService(TunnelForegroundService::class.java).create().also { service = it }.get()
        // A service that has not begun reconnecting is not due.
        assertFalse(ReconnectLoop.isReconnectDue(tunnel, 1))
        tunnel.reconnectStartedAt = System.currentTimeMillis() - 2 * 60_000L
        // A setting of 1 minute counts as 3, so two minutes in, the window is still open.
        assertFalse(ReconnectLoop.isReconnectDue(tunnel, 1))
        tunnel.reconnectStartedAt = System.currentTimeMillis() - 3 * 60_000L
        // At three minutes the clamped window is used up, so the reconnect is due: two minutes is
        // open, three is due.
        assertTrue(ReconnectLoop.isReconnectDue(tunnel, 1))
        // A setting of 90 minutes counts as 60.
        tunnel.reconnectStartedAt = System.currentTimeMillis() - 61 * 60_000L
        // Sixty-one minutes exceeds the 60-minute cap, so the reconnect is due even though 90 is
        // set.
        assertTrue(ReconnectLoop.isReconnectDue(tunnel, 90))
    }

    @Test
    fun aStallOfThreeFailedProbesWhileNoTrafficComesBackReconnects() {
        connectFromHome()
        awaitStatus(ConnectionState.CONNECTED)
        // From here the tunnel carries nothing: every probe through it is refused at the server.
        forwardingRefused = true
        forwarded.clear()
        statuses.clear()
        // The number of targets a probe tries, one forwarding request each, so three failed probes
        // make 3 * probe requests.
        val probe = TunnelForegroundService.PROBE_TARGETS.size
        var sent = 0L
        var received = 0L
        // Writes the counters the engine reads: sent in slot 1, received in slot 3.
        fun traffic() { HevSocks5Tunnel.counters = longArrayOf(0, sent, 0, received) }
        traffic()

        // Quiet: nothing moved, so nothing is probed.
        repeat(90) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); ScreensHost.idle() }
        assertEquals(emptyList<String>(), forwarded)
        // Both directions move: the tunnel works, nothing is probed.
        repeat(90) { sent += 100; received += 100; traffic(); ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); ScreensHost.idle() }
        assertEquals(emptyList<String>(), forwarded)
        // Only what is sent moves: probes, and the third failed one in a row asks for a fresh tunnel.
        sent += 100
        traffic()
        runClockUntil { ConnectionState.RECONNECTING in statuses }
        assertEquals(3 * probe, forwarded.size)
        assertTrue("Internet paused. Reconnecting." in logged())
        // Forwarding is allowed again so the fresh tunnel can connect.
        forwardingRefused = false
        awaitStatus(ConnectionState.CONNECTED)
    }

    @Test
    fun autoPingRunsTheMethodTheSettingPicks() {
        val web = LoopbackServers.http("pong")
        val target = "127.0.0.1:${web.localPort}"
        // A TCP ping to the web server; forwarded stays empty, so this ping does not go through
        // the sshd.
        saveSettings(AppSettings(autoPingLogs = true, autoPingMethod = AutoPingMethod.TCP, autoPingTarget = target))
        connectFromHome()
        awaitStatus(ConnectionState.CONNECTED)
        forwarded.clear()

        // \Q and \E quote the target literally; method is inserted as a pattern, so "HTTP(
        // \d{3})?" also matches an optional status code.
        fun pinged(method: String) = logged().firstOrNull { Regex("""Ping \Q$target\E \($method\): .*""").matches(it) }
        runClockUntil { pinged("TCP") != null }
        assertTrue(pinged("TCP")!!.endsWith("ms"))
        assertEquals(emptyList<String>(), forwarded)

        // HTTP goes through the tunnel, to the target host's port 80.
        saveSettings(AppSettings(autoPingLogs = true, autoPingMethod = AutoPingMethod.HTTP, autoPingTarget = "http://$target"))
        runClockUntil { pinged("HTTP( \\d{3})?") != null }
        assertEquals(listOf("127.0.0.1:80"), forwarded.distinct())

        saveSettings(AppSettings(autoPingLogs = true, autoPingMethod = AutoPingMethod.ICMP, autoPingTarget = target))
        runClockUntil { pinged("ICMP") != null }
        // ICMP adds no new forwarding request.
        assertEquals(listOf("127.0.0.1:80"), forwarded.distinct())
        web.close()
    }

    @Test
    fun aRestartedProcessRestoresTheLastTunnel() {
        connectFromHome()
        awaitStatus(ConnectionState.CONNECTED)
        // The process ends: the service and the engine go with it, the stores stay on disk.
        service!!.destroy()
        service = null
        TunnelController.resetState()
        ScreensHost.offMain { manager.disconnect() }
        ScreensHost.idleUntil { sshd.activeSessions.isEmpty() }

        NewProcess.run {
            // The system starts the sticky service again, with no intent.
            service = Robolectric.buildService(TunnelForegroundService::class.java, null).create()
            service!!.startCommand(0, 1)
            awaitStatus(ConnectionState.CONNECTED)
        }
        // The restored tunnel is the config that was active before.
        assertEquals(config.id, manager.state.value.activeConfigId)
        assertEquals(1, sshd.activeSessions.size)
        assertTrue("Tunnel process was restored. Reconnecting the active config." in logged())
    }

    @Test
    fun aRejectedLoginShowsTheMappedMessageAndStopsWithoutRetrying() {
        // The sshd rejects this password.
        saveConfig(password = "wrong")
        val activity = homeWithConfigPicked()
        click(activity, R.id.connectButton)
        awaitStatus(ConnectionState.FAILED)
        ScreensHost.idleUntil { shadowOf(service!!.get()).isStoppedBySelf }

        assertEquals(
            "SSH login rejected. Username/password may be incorrect, expired, or locked by the server (multi-login).",
            manager.state.value.lastError
        )
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertTrue(activity.requireViewById<TextView>(R.id.homeStatusText).text.startsWith(app.getString(R.string.status_failed)))
        // Thirty seconds on the clock pass with no RECONNECTING, so the failed login is not
        // retried.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertFalse(ConnectionState.RECONNECTING in statuses)
    }

    @Test
    fun aRefusedServerIsMappedForTheUserAndRetried() {
        // An ephemeral loopback port is bound and then closed, so a connect to it is refused.
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        saveConfig(port = closed)
        click(homeWithConfigPicked(), R.id.connectButton)
        // The test waits on statuses rather than the current status, since the retry moves the
        // status on to RECONNECTING.
        ScreensHost.idleUntil { ConnectionState.FAILED in statuses }
        assertTrue(ConnectionState.FAILED in statuses)
        assertEquals("SSH port refused the connection. Check host and port.", manager.state.value.lastError)

        // The first retry is scheduled two seconds on, and the service keeps running for it.
        runClockUntil { "Retry 1 in 2s." in logged() }
        assertFalse(shadowOf(service!!.get()).isStoppedBySelf)
        assertEquals(ConnectionState.RECONNECTING, manager.state.value.status)
    }
}
