/*
 * Each start path clears the per-session flags, stops whatever tunnel ran before, saves the config
 * or group id and calls one of the companion connect functions. Those functions record what is
 * being run, connect through TunnelManager and pass a success to routeAndConfirm for the VPN
 * route. The status coroutine started in onCreate watches TunnelManager's state, and
 * onTunnelStateChanged keeps the notification, the watchdog and the monitor in step and turns a
 * drop out of CONNECTED into handleFailure and scheduleReconnect. A stop sets stopRequested and
 * stopPending first, so no reconnect starts, and the service cleans up and stops itself only once
 * the state reaches DISCONNECTED.
 */
package com.braroro.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.AppServices
import app.service.coroutine.AutoPingResult
import app.service.coroutine.LanClientConnection
import app.service.coroutine.LoadBalanceConnection
import app.service.coroutine.ReconnectLoop
import app.service.coroutine.StallWatchdog
import app.service.coroutine.TunnelNetworkCallback
import app.service.coroutine.observeTunnelStatus
import app.service.coroutine.restoreTunnel
import app.service.coroutine.stopTunnelMonitor
import app.service.coroutine.monitorNetworkOnce
import app.tunnel.AutoPingDestination
import app.tunnel.AutoPingTarget
import app.tunnel.ConnectionState
import app.tunnel.ErrorMessageFilter
import app.tunnel.PingFormats
import app.tunnel.SocksHealthProbe
import app.tunnel.SocksHealthProbeResult
import app.tunnel.SocksHealthProbeTarget
import app.tunnel.TunnelState
import app.tunnel.worker.runAutoPing
import app.tunnel2.EngineTrafficStats
import app.tunnel2.TunnelResult
import app.tunnel2.TunnelController
import app.tunnel2.TunnelFailure
import app.tunnel2.TunnelSuccess
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.data.model.TunnelConfig
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the tunnel in the foreground: takes the start, stop and reconnect intents (ServiceIntents),
 * drives TunnelManager and the engine, shows the status notification (1001) and the reconnect alert
 * (1002), follows the networks, and runs the monitor, the stall watchdog and the reconnect loop
 * while a tunnel is up.
 */
class TunnelForegroundService : Service() {
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling its siblings.
     * Main.immediate runs each launch on the main thread, and at once when launched from it, so
     * the fields below are changed from one thread; onDestroy cancels the scope after cleanup.
     */
    @JvmField val serviceScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * activeNetwork falls back to a member of this set when the system default is missing or
     * unusable. Concurrent key sets let other threads change them without a lock on the readers
     * here.
     */
    @JvmField val activeNetworks: MutableSet<Network> = ConcurrentHashMap.newKeySet()
    @JvmField val wifiNetworks: MutableSet<Network> = ConcurrentHashMap.newKeySet()
    /**
     * Only the callbacks whose registration returned are added, so unregisterNetworkCallback
     * undoes exactly those.
     */
    private val networkCallbacks = ArrayList<TunnelNetworkCallback>()

    // What is being run; a reconnect repeats it.
    @JvmField var lanClientConnection: LanClientConnection? = null
    /**
     * The connect functions set at most one of lanClientConnection and loadBalanceConnection;
     * connectTunnelConfig clears both.
     */
    @JvmField var loadBalanceConnection: LoadBalanceConnection? = null
    /**
     * currentConfigId is set only by connectTunnelConfig; the LAN and load-balance paths set it to
     * null.
     */
    @JvmField var activeConfigName: String? = null
    @JvmField var currentConfigId: String? = null
    /**
     * Seeded from currentNetworkKey when the callbacks are registered.
     */
    @JvmField var lastNetworkKey: String? = null

    // Reconnect bookkeeping.
    @JvmField var reconnectInProgress = false
    /**
     * reconnectInProgress is passed to every TunnelManager connect call. routeAndConfirm clears it
     * on success, and so do the finally block of the reconnect job, beginSession and
     * resetConnectionState.
     */
    @JvmField var reconnectStartedAt: Long? = null
    @JvmField var reconnectAttempts = 0
    /**
     * reconnectPending is true from scheduleReconnect until the reconnect job ends.
     */
    @JvmField var reconnectPending = false
    @JvmField var pendingReconnectReason: String? = null
    @JvmField var pendingError: String? = null
    @JvmField var pendingErrorDetail: String? = null
    @JvmField var reconnectAlertPending = false
    /**
     * stopRequested makes scheduleReconnect return at once and ends awaitNetwork; only
     * beginSession sets it back to false.
     */
    @JvmField var stopRequested = false
    /**
     * Set by stopTunnel or on DISCONNECTING; the next DISCONNECTED state then runs cleanup and
     * stopSelf.
     */
    @JvmField var stopPending = false
    /**
     * Set before a final stop, so the FAILED state that the stop may produce is not handled as a
     * dropped connection and does not start another reconnect.
     */
    @JvmField var suppressFailureHandling = false

    // Probe settings and state.
    @JvmField var extendedTimeouts = false
    /**
     * xrayWarmedUp and icmpUnavailable are both cleared by onConnectionLost on each transition out
     * of CONNECTED.
     */
    @JvmField var xrayWarmedUp = false
    @JvmField var icmpSequence = 0
    @JvmField var icmpUnavailable = false

    /**
     * cleanup cancels and clears every job here except statusJob, which runs until onDestroy
     * cancels the scope.
     */
    @JvmField var monitorJob: Job? = null
    @JvmField var watchdogJob: Job? = null
    @JvmField var statusJob: Job? = null
    @JvmField var networkJob: Job? = null
    @JvmField var reconnectJob: Job? = null
    @JvmField var pingJob: Job? = null
    @JvmField var healthCheckJob: Job? = null
    @JvmField var timeoutJob: Job? = null

    // What the status notification shows now, so it is rebuilt only on a change.
    @JvmField var notifiedStatus: ConnectionState? = null
    @JvmField var notifiedConnectedAt: Long? = null
    @JvmField var notifiedConfigName: String? = null
    /**
     * While true, every status change cancels notification 1001 instead of posting it.
     */
    @JvmField var suppressStatusNotification = false
    /**
     * lastStatus is the status seen by the previous onTunnelStateChanged call; the transition
     * checks use it.
     */
    @JvmField var lastStatus: ConnectionState? = null
    @JvmField var lastStatusDetail: String? = null
    @JvmField var lastFailure: String? = null

    /**
     * Returning null means clients can only start this service, never bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * AppServices must be ready before any getter runs. The channels must exist before
     * onStartCommand posts the first notification. statusJob starts once per service instance.
     */
    override fun onCreate() {
        super.onCreate()
        AppServices.init(this)
        createChannels()
        registerNetworkCallbacks()
        statusJob = serviceScope.launch { observeTunnelStatus() }
    }

    /**
     * The foreground notification always shows CONNECTING with the current config name, whatever
     * the action, even for a disconnect; onTunnelStateChanged replaces it once the observed state
     * differs.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService needs the notification at once, before any work starts.
        val state = AppServices.getTunnelManager().state.value
        startForeground(NOTIFICATION_ID, buildStatusNotification(ConnectionState.CONNECTING, null, state.activeConfigName))
        // An unknown action only posts the foreground notification.
        when (intent?.action) {
            // A null intent is the system restarting the service after the process died.
            null -> serviceScope.launch { restoreTunnel(null, true) }
            // A missing config id reaches startConfig as null, which logs an error and stops the
            // tunnel.
            util.ServiceIntents.ACTION_START -> {
                val configId = intent.getStringExtra(util.ServiceIntents.EXTRA_CONFIG_ID)
                serviceScope.launch { startConfig(configId) }
            }
            util.ServiceIntents.ACTION_START_LOAD_BALANCE -> {
                val groupId = intent.getStringExtra(util.ServiceIntents.EXTRA_GROUP_ID)
                serviceScope.launch { startGroup(groupId) }
            }
            util.ServiceIntents.ACTION_START_LAN_CLIENT -> {
                // A missing host becomes "" and a missing port 0. Neither is checked here; an
                // IllegalArgumentException from the gateway connect becomes a failure result in
                // connectLanClient.
                val host = intent.getStringExtra(util.ServiceIntents.EXTRA_LAN_GATEWAY_HOST).orEmpty()
                val port = intent.getIntExtra(util.ServiceIntents.EXTRA_LAN_GATEWAY_PORT, 0)
                serviceScope.launch {
                    // Both saved ids are removed, so loadStartIntent finds no session for a LAN
                    // client and a restart does not bring back an earlier config or group.
                    beginSession()
                    // Any running engine and SSH session are stopped before the gateway connects.
                    stopEngines()
                    (AppServices.getTunnelSessionStore().h as SharedPreferences).edit()
                        .remove("active_config_id").remove("active_load_balance_group_id").commit()
                    val result = connectLanClient(this@TunnelForegroundService, LanClientConnection(host, port), false)
                    if (result is TunnelFailure) afterFailedStart(result)
                }
            }
            // No edge prompt and no delay. While stopRequested is true this is ignored, and a
            // reconnect loop already running only takes the new reason.
            util.ServiceIntents.ACTION_RECONNECT -> requestReconnect("Reconnect requested", false, 0L)
            util.ServiceIntents.ACTION_DISCONNECT -> stopTunnel(this)
        }
        // START_STICKY makes the system recreate a killed service with a null intent, which the
        // null branch turns into restoreTunnel.
        return START_STICKY
    }

    /**
     * cleanup runs first so the VPN, the callbacks and the notification are released. Cancelling
     * the scope then also ends statusJob and any coroutine still running in it.
     */
    override fun onDestroy() {
        cleanup()
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Clears what a stop, a reconnect or an error left behind. Without it, a stopRequested from an
     * earlier stop would block every reconnect of the new session.
     */
    private fun beginSession() {
        stopRequested = false
        stopPending = false
        reconnectPending = false
        reconnectInProgress = false
        reconnectStartedAt = null
        reconnectAttempts = 0
        pendingError = null
        pendingErrorDetail = null
        pendingReconnectReason = null
        resetTrafficStats()
    }

    /**
     * Order: look up the config, reset the session, end any group, save the config id with commit
     * (written before returning, so a restart after a process death finds it), then connect.
     */
    private suspend fun startConfig(configId: String?) {
        val config = configId?.let { AppServices.getConfigRepository().findConfig(it) }
        if (config == null) {
            AppServices.getLogManager().logError("Config not found.")
            stopTunnel(this)
            return
        }
        beginSession()
        // A group the config replaces ends first, its legs' SSH sessions with it (the engine's connect resets the engine).
        AppServices.getLoadBalanceManager().stop()
        (AppServices.getTunnelSessionStore().h as SharedPreferences).edit()
            .putString("active_config_id", config.id)
            .remove("active_load_balance_group_id")
            .commit()
        val result = connectTunnelConfig(this, config, false)
        if (result is TunnelFailure) afterFailedStart(result)
    }

    /**
     * Same order as startConfig, but stopEngines ends a running single config as well as an
     * earlier group.
     */
    private suspend fun startGroup(groupId: String?) {
        val group = groupId?.let { AppServices.getLoadBalanceGroupRepository().findGroup(it) }
        if (group == null) {
            AppServices.getLogManager().logError("Load Balance group not found.")
            stopTunnel(this)
            return
        }
        beginSession()
        // The tunnel the group replaces ends first: its engine and SSH session, or an earlier group.
        stopEngines()
        (AppServices.getTunnelSessionStore().h as SharedPreferences).edit()
            .remove("active_config_id")
            .putString("active_load_balance_group_id", group.id)
            .commit()
        val result = connectLoadBalance(this, LoadBalanceConnection(group), false)
        if (result is TunnelFailure) afterFailedStart(result)
    }

    /**
     * A first connect that failed is retried only when its message passes the user filter (a
     * network or server error); a config, account or permission failure stops the service, as in
     * restoreTunnel.
     */
    private fun afterFailedStart(result: TunnelFailure) {
        // Stored in lastFailure and pendingError before the choice, so either branch keeps the
        // message.
        recordFailure(result.technicalMessage)
        if (ErrorMessageFilter.isSafeForUser(result.technicalMessage)) {
            scheduleReconnect("Connection failed", true, null)
        } else {
            stopAfterFailure()
        }
    }

    /**
     * Runs one config through TunnelManager and, on success, the VPN route, then promotes the
     * state to CONNECTED. keepProxyRunning leaves a running LAN share in place.
     */
    suspend fun connectConfig(config: TunnelConfig, keepProxyRunning: Boolean): TunnelResult {
        // Unless keepProxyRunning is set, the LAN share is stopped before the new connection.
        // awaitProtection is awaited before TunnelManager connects, and only a success goes on to
        // routeAndConfirm.
        if (!keepProxyRunning) {
            AppServices.getLanShareManager().stopSharing()
        }
        TunnelVpnService.awaitProtection(this)
        val result = AppServices.getTunnelManager().connectWithConfig(config, reconnectInProgress)
        return if (result is TunnelSuccess) routeAndConfirm(result) else result
    }

    /**
     * The VPN starts only when the engine allows device routing and reports both a SOCKS host and
     * a port; otherwise confirmConnected decides alone.
     */
    private suspend fun routeAndConfirm(result: TunnelSuccess): TunnelResult {
        if (result.canRouteDeviceTraffic && result.socksHost != null && result.socksPort != null) {
            TunnelVpnService.start(this, result.socksHost, result.socksPort, result.excludeAppTrafficFromVpn, result.socksUdpMode, result.preferMappedDns)
        }
        // A confirmed connection ends the reconnect: the flag, its start time and the attempt
        // count are reset.
        if (AppServices.getTunnelManager().confirmConnected()) {
            reconnectInProgress = false
            reconnectStartedAt = null
            reconnectAttempts = 0
            return result
        }
        val message = "Full-route VPN is unavailable on this device."
        // The engine that connected is stopped, as stopTunnel does: no session or listener stays open.
        stopEngines()
        AppServices.getTunnelManager().failConnection(message)
        return TunnelFailure(message)
    }

    /** The start intent of the saved session (a config, else a load-balance group), or null. */
    fun loadStartIntent(): Intent? {
        val prefs = AppServices.getTunnelSessionStore().h as SharedPreferences
        prefs.getString("active_config_id", null)?.takeIf { it.isNotBlank() }?.let {
            return util.ServiceIntents.buildStartIntent(this, it)
        }
        prefs.getString("active_load_balance_group_id", null)?.takeIf { it.isNotBlank() }?.let {
            return util.ServiceIntents.buildLoadBalanceStartIntent(this, it)
        }
        return null
    }

    /** The key of the network in use, or null without one; a change means the network moved. */
    fun currentNetworkKey(): String? = activeNetwork()?.toString()

    /**
     * The system default is used only when it has the internet capability and is not a VPN, so a
     * VPN default gives way to a tracked network. Without a ConnectivityManager, the tracked set
     * alone decides.
     */
    fun activeNetwork(): Network? {
        val manager = getSystemService(ConnectivityManager::class.java) ?: return activeNetworks.firstOrNull()
        val active = manager.activeNetwork
        if (active != null && isUsableNetwork(active)) return active
        return activeNetworks.firstOrNull()
    }

    /**
     * tcpPing binds its socket to this network.
     */
    fun underlyingNetwork(): Network? = activeNetwork()

    /**
     * False when the system has no capabilities for the network, such as one that is already gone.
     */
    fun isUsableNetwork(network: Network): Boolean {
        val caps = getSystemService(ConnectivityManager::class.java)?.getNetworkCapabilities(network) ?: return false
        return hasInternet(caps)
    }

    /**
     * A VPN that reports Wi-Fi transport does not count as Wi-Fi.
     */
    fun isWifiNetwork(network: Network): Boolean {
        val caps = getSystemService(ConnectivityManager::class.java)?.getNetworkCapabilities(network) ?: return false
        return !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * Resolves through the given network's DNS. Any exception, or an empty answer, gives null.
     */
    fun resolve(network: Network, host: String): InetAddress? =
        runCatching { network.getAllByName(host).firstOrNull() }.getOrNull()

    /**
     * All three registrations share one runCatching, so a failure skips the later ones while the
     * earlier callbacks stay listed. lastNetworkKey is seeded even then.
     */
    private fun registerNetworkCallbacks() {
        val manager = getSystemService(ConnectivityManager::class.java) ?: return
        val usable = TunnelNetworkCallback(this, 0)
        val default = TunnelNetworkCallback(this, 1)
        val wifi = TunnelNetworkCallback(this, 2)
        runCatching {
            manager.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), usable
            )
            networkCallbacks.add(usable)
            manager.registerDefaultNetworkCallback(default)
            networkCallbacks.add(default)
            manager.registerNetworkCallback(
                NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), wifi
            )
            networkCallbacks.add(wifi)
        }
        lastNetworkKey = currentNetworkKey()
    }

    /**
     * Each unregister has its own runCatching, so one failure does not skip the rest. Without a
     * ConnectivityManager nothing is unregistered, but the list is still cleared.
     */
    fun unregisterNetworkCallback() {
        val manager = getSystemService(ConnectivityManager::class.java)
        for (callback in networkCallbacks) {
            runCatching { manager?.unregisterNetworkCallback(callback) }
        }
        networkCallbacks.clear()
    }

    /** The service registers no broadcast receivers of its own; the network callbacks go above. */
    fun unregisterReceivers() {
        unregisterNetworkCallback()
    }

    /** Marks the coming attempt as a reconnect, so its success posts the reconnect alert. */
    fun markReconnecting() {
        // routeAndConfirm clears reconnectInProgress on success; onTunnelStateChanged posts the
        // alert and clears reconnectAlertPending on the next entry into CONNECTED.
        reconnectInProgress = true
        reconnectAlertPending = true
    }

    /**
     * Always passes a concrete delay, so the reconnect delay setting is not used on this path.
     */
    fun requestReconnect(message: String?, allowEdgePrompt: Boolean, delayMs: Long) {
        scheduleReconnect(message, allowEdgePrompt, delayMs)
    }

    /**
     * Starts the reconnect loop once; a loop already running keeps going. delayMs null uses the
     * reconnect delay setting.
     */
    fun scheduleReconnect(errorMessage: String?, allowEdgePrompt: Boolean, delayMs: Long?) {
        // Order: after a requested stop nothing happens. Otherwise the pending flag and reason are
        // updated even when a loop is already running, so it sees the newest reason.
        if (stopRequested) return
        reconnectPending = true
        pendingReconnectReason = errorMessage
        if (reconnectJob?.isActive == true) return
        // The finally block resets the flags however the loop ends, whether it returns, throws or
        // is cancelled by stopTunnel or cleanup.
        reconnectJob = serviceScope.launch {
            try {
                ReconnectLoop(allowEdgePrompt, this@TunnelForegroundService, errorMessage ?: "Connection lost", delayMs).run()
            } finally {
                reconnectPending = false
                reconnectInProgress = false
                reconnectJob = null
            }
        }
    }

    fun handleFailure(message: String, allowEdgePrompt: Boolean, delayMs: Long?) {
        recordFailure(message)
        scheduleReconnect(message, allowEdgePrompt, delayMs)
    }

    /**
     * pendingError is cleared by beginSession; lastFailure keeps the message across sessions.
     */
    fun recordFailure(message: String) {
        lastFailure = message
        pendingError = message
    }

    /** Stops the service after a final failure; the FAILED state and its message stay for the screens. */
    fun stopAfterFailure() {
        // suppressFailureHandling comes first, so a FAILED state produced during cleanup does not
        // schedule a reconnect. stopRequested blocks any later scheduleReconnect call.
        suppressFailureHandling = true
        stopRequested = true
        reconnectJob?.cancel()
        AppServices.getTunnelSessionStore().r()
        cleanup()
        stopSelf()
    }

    fun onConnectionLost() {
        xrayWarmedUp = false
        icmpUnavailable = false
    }

    fun resetTrafficStats() {
        lastStatusDetail = null
    }

    /**
     * Forgets what was run, so a reconnect has nothing to repeat. reconnectAttempts and the other
     * flags keep their values.
     */
    fun resetConnectionState() {
        lanClientConnection = null
        loadBalanceConnection = null
        activeConfigName = null
        currentConfigId = null
        reconnectInProgress = false
        reconnectStartedAt = null
    }

    /** Closes what the stopped tunnel ran: the engine's session and local SOCKS, and a load-balance group's legs. */
    suspend fun stopEngines() {
        // resetState runs on the IO dispatcher, keeping its work off the main thread; the
        // load-balance stop then runs back on the caller's dispatcher.
        withContext(Dispatchers.IO) { TunnelController.resetState() }
        AppServices.getLoadBalanceManager().stop()
    }

    fun removeForegroundNotification() {
        // stopForeground removes the notification along with the foreground state, and the
        // explicit cancel also removes a 1001 that notify posted afterwards.
        stopForeground(STOP_FOREGROUND_REMOVE)
        getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    }

    /**
     * A second call, as onDestroy makes after stopAfterFailure or a finished stop, finds the job
     * fields null and the callback list empty.
     */
    fun cleanup() {
        for (job in listOf(monitorJob, watchdogJob, networkJob, reconnectJob, pingJob, healthCheckJob, timeoutJob)) {
            job?.cancel()
        }
        monitorJob = null
        watchdogJob = null
        networkJob = null
        reconnectJob = null
        pingJob = null
        healthCheckJob = null
        timeoutJob = null
        TunnelVpnService.stop(this)
        unregisterReceivers()
        removeForegroundNotification()
    }

    /**
     * Follows TunnelManager's state: updates notification 1001, posts the reconnect alert 1002 on
     * the way back into CONNECTED, runs the watchdog and the monitor only while connected, hands a
     * drop from CONNECTED to handleFailure, and stops the service after a requested stop ends.
     */
    fun onTunnelStateChanged(state: TunnelState) {
        val status = state.status
        val connectedAt = state.connectedAtMillis
        val name = state.activeConfigName
        val notificationManager = getSystemService(NotificationManager::class.java)
        // Example: a reconnect ends with RECONNECTING then CONNECTED while reconnectAlertPending
        // is true. Notification 1001 is rebuilt, alert 1002 is posted once and its flag is
        // cleared, and the watchdog and monitor start. A later FAILED then stops both, clears the
        // probe flags and calls handleFailure with no delay.
        if (status != notifiedStatus || connectedAt != notifiedConnectedAt || name != notifiedConfigName) {
            if (suppressStatusNotification || status == ConnectionState.DISCONNECTED || status == ConnectionState.FAILED) {
                notificationManager?.cancel(NOTIFICATION_ID)
            } else {
                notificationManager?.notify(NOTIFICATION_ID, buildStatusNotification(status, connectedAt, name))
            }
            notifiedStatus = status
            notifiedConnectedAt = connectedAt
            notifiedConfigName = name
        }
        // Needs the previous status to differ from CONNECTED, so repeated CONNECTED states post no
        // second alert.
        if (status == ConnectionState.CONNECTED && lastStatus != ConnectionState.CONNECTED && reconnectAlertPending) {
            notificationManager?.notify(ALERT_NOTIFICATION_ID, buildReconnectAlert(name))
            reconnectAlertPending = false
        }
        if (status != ConnectionState.CONNECTED && lastStatus == ConnectionState.CONNECTED) {
            onConnectionLost()
        }
        // Runs only on a status change; the null checks keep a second watchdog or monitor from
        // starting.
        if (status != lastStatus) {
            if (status == ConnectionState.CONNECTED) {
                if (watchdogJob == null) watchdogJob = serviceScope.launch { StallWatchdog(this@TunnelForegroundService).run() }
                if (monitorJob == null) monitorJob = serviceScope.launch { monitorLoop() }
            } else {
                watchdogJob?.cancel()
                watchdogJob = null
                monitorJob?.cancel()
                monitorJob = null
            }
        }
        // Only a direct CONNECTED to FAILED step counts as a drop; a failure reached from
        // RECONNECTING or CONNECTING is left to the reconnect loop or the start path.
        if (status == ConnectionState.FAILED && lastStatus == ConnectionState.CONNECTED && !suppressFailureHandling) {
            handleFailure(state.lastError ?: "Tunnel engine disconnected", true, 0L)
        }
        if (status == ConnectionState.DISCONNECTING) {
            stopPending = true
        }
        // Without stopPending, reaching DISCONNECTED keeps the service running.
        if (stopPending && status == ConnectionState.DISCONNECTED) {
            cleanup()
            stopSelf()
        }
        // Updated last, so every check above compares with the previous status.
        lastStatus = status
    }

    /** Auto-ping while connected: one ping a minute, logged when the setting asks for it. */
    private suspend fun monitorLoop() {
        // The delay comes first, so the first ping is one interval after the connect. The loop
        // ends only when a state change or cleanup cancels monitorJob.
        while (true) {
            delay(MONITOR_INTERVAL_MS)
            val state = AppServices.getTunnelManager().state.value
            if (state.status != ConnectionState.CONNECTED || currentNetworkKey() == null) continue
            refreshLatency(state)
        }
    }

    /** Runs one auto-ping as the settings choose and logs it when auto-ping logs are on. */
    suspend fun refreshLatency(state: TunnelState) {
        // Settings are read once per call. The SOCKS target exists only when both host and port
        // are known, and the ping runs on the IO dispatcher.
        val settings = AppServices.getSettingsRepository().settingsFlow.first()
        val target = state.socksHost?.let { host -> state.socksPort?.let { AutoPingTarget(host, it) } }
        val result = withContext(Dispatchers.IO) { runAutoPing(state, settings, target) }
        if (settings.autoPingLogs) {
            // unsupported takes precedence over healthy. Example: a healthy result with
            // durationMillis 142 logs "142ms".
            val outcome = when {
                result.unsupported -> "Not supported on this device."
                result.healthy -> "${result.durationMillis}ms"
                else -> "Request timed out."
            }
            AppServices.getLogManager().logInfo("Ping ${result.label} (${result.method}): $outcome")
        }
    }

    /** A health check through the tunnel's SOCKS endpoint: true when any probe target answers. */
    fun probeTunnel(state: TunnelState): Boolean =
        pingTunnel(state, if (extendedTimeouts) 16_000 else 8_000, PROBE_TARGETS).healthy

    fun pingTunnel(state: TunnelState, timeoutMillis: Int, targets: Array<SocksHealthProbeTarget>): SocksHealthProbeResult {
        val host = state.socksHost
        val port = state.socksPort
        // Without a SOCKS endpoint, nothing is probed and the result is unhealthy with no status
        // code and 0 ms.
        if (host == null || port == null) return SocksHealthProbeResult(false, null, 0L)
        var last = SocksHealthProbeResult(false, null, 0L)
        // Targets are tried in order and the first healthy result returns. When none answers, the
        // last target's result is returned; an empty array gives the default unhealthy result.
        for (target in targets) {
            last = SocksHealthProbe.probeSocks(host, port, target, timeoutMillis)
            if (last.healthy) return last
        }
        return last
    }

    /** The HTTP ping through the tunnel, to the auto-ping destination or the first probe target. */
    fun pingThroughTunnel(state: TunnelState, destination: AutoPingDestination?): AutoPingResult {
        // A custom destination becomes a single target at its host with path "/"; otherwise the
        // shared probe targets are used.
        val targets = if (destination != null) {
            arrayOf(SocksHealthProbeTarget(destination.host, "/", destination.host))
        } else {
            PROBE_TARGETS
        }
        val result = pingTunnel(state, 3_000, targets)
        val label = destination?.authority() ?: "Server"
        // secure != false is true both for HTTPS destinations and when there is no destination, so
        // the server ping is labelled as secure.
        val method = PingFormats.schemeLabel(destination?.secure != false, result.statusCode)
        return AutoPingResult(result.healthy, label, method, result.durationMillis, false)
    }

    /**
     * The when covers every ConnectionState, so a new status fails to compile until a title is
     * added.
     */
    fun buildStatusNotification(status: ConnectionState, connectedAt: Long?, configName: String?): Notification {
        val title = when (status) {
            ConnectionState.CONNECTING -> getString(R.string.notification_status_connecting)
            ConnectionState.CONNECTED -> getString(R.string.notification_status_connected)
            ConnectionState.RECONNECTING -> getString(R.string.notification_status_reconnecting)
            ConnectionState.DISCONNECTING -> getString(R.string.notification_status_stopping)
            ConnectionState.FAILED -> getString(R.string.notification_status_failed)
            ConnectionState.DISCONNECTED -> getString(R.string.notification_status_idle)
        }
        // Request codes 0 and 1 (and 2 in the alert) keep the PendingIntents apart.
        // FLAG_UPDATE_CURRENT refreshes their extras, and FLAG_IMMUTABLE is required from Android
        // 12.
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), PENDING_FLAGS)
        val stop = PendingIntent.getService(this, 1, util.ServiceIntents.buildDisconnectIntent(this), PENDING_FLAGS)
        val builder = NotificationCompat.Builder(this, STATUS_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_1ftunnel)
            .setContentTitle(title)
            .setContentText(configName ?: getString(R.string.app_name))
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(0, getString(R.string.notification_action_disconnect), stop)
        // The chronometer counts up from the connect time, and only in CONNECTED with a known
        // time.
        if (status == ConnectionState.CONNECTED && connectedAt != null) {
            builder.setWhen(connectedAt).setShowWhen(true).setUsesChronometer(true)
        }
        return builder.build()
    }

    private fun buildReconnectAlert(configName: String?): Notification {
        val open = PendingIntent.getActivity(this, 2, Intent(this, MainActivity::class.java), PENDING_FLAGS)
        // A null or blank config name gives the text without a profile.
        val text = if (configName != null && configName.isNotBlank()) {
            getString(R.string.notification_reconnected_with_profile, configName)
        } else {
            getString(R.string.notification_reconnected)
        }
        return NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_1ftunnel)
            .setContentTitle(getString(R.string.notification_connected_title))
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setColor(getColor(R.color.green))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .build()
    }

    private fun createChannels() {
        // Notification channels exist only from API 26. Creating a channel that already exists
        // leaves the user's settings for it unchanged.
        if (Build.VERSION.SDK_INT < 26) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(STATUS_CHANNEL_ID, getString(R.string.notification_channel_status), NotificationManager.IMPORTANCE_LOW)
        )
        manager.createNotificationChannel(
            NotificationChannel(ALERT_CHANNEL_ID, getString(R.string.notification_channel_reconnect), NotificationManager.IMPORTANCE_HIGH)
        )
    }

    companion object {
        const val NOTIFICATION_ID = 1001
        const val ALERT_NOTIFICATION_ID = 1002
        /**
         * Changing a channel id creates a new channel; the old one stays in the system settings.
         */
        const val STATUS_CHANNEL_ID = "braroro_tunnel_status"
        const val ALERT_CHANNEL_ID = "braroro_reconnect_alert"
        private const val MONITOR_INTERVAL_MS = 60_000L
        /**
         * These flags apply to every PendingIntent the service builds.
         */
        private const val PENDING_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        /** The targets of the tunnel health check. */
        @JvmField val PROBE_TARGETS: Array<SocksHealthProbeTarget> = SocksHealthProbe.PROBE_TARGETS

        /** Stops the tunnel and the service (the user's stop, a give-up, a failure that is final). */
        @JvmStatic
        fun stopTunnel(service: TunnelForegroundService) {
            // The flags are set before anything is launched, so scheduleReconnect and awaitNetwork
            // stop at once. The service itself stops later, when onTunnelStateChanged sees
            // DISCONNECTED with stopPending set.
            service.stopRequested = true
            service.stopPending = true
            service.reconnectJob?.cancel()
            service.serviceScope.launch {
                service.stopTunnelMonitor(null)
                service.stopEngines()
            }
        }

        /** The reconnect window ran out: the tunnel fails with the reason and the service stops. */
        @JvmStatic
        suspend fun abortReconnect(service: TunnelForegroundService, reason: String, timeoutMinutes: Int) {
            // Example: reason "Connection lost" with 5 minutes logs the five-minute warning and
            // fails with "Connection lost. Reconnect timed out.".
            AppServices.getLogManager().logWarning("Reconnect stopped after $timeoutMinutes minutes without a connection.")
            AppServices.getTunnelManager().failWithMessage("$reason. Reconnect timed out.", false)
            service.suppressFailureHandling = true
            stopTunnel(service)
        }

        /** Waits until a usable network is there, or the tunnel is stopped. */
        @JvmStatic
        suspend fun awaitNetwork(service: TunnelForegroundService) {
            var logged = false
            // Returns at once when a network exists. Otherwise it polls once a second, logs only
            // the first wait, and stops waiting when stopRequested becomes true.
            while (!service.stopRequested && service.activeNetwork() == null) {
                if (!logged) {
                    AppServices.getLogManager().logInfo("Physical network not available. Waiting.")
                    logged = true
                }
                delay(1_000L)
            }
        }

        @JvmStatic
        fun onNetworkEvent(service: TunnelForegroundService, message: String) {
            // Cancelling the previous job means a burst of network events leaves only the latest
            // check running.
            service.networkJob?.cancel()
            service.networkJob = service.serviceScope.launch { service.monitorNetworkOnce(message) }
        }

        @JvmStatic
        fun hasInternet(capabilities: NetworkCapabilities): Boolean =
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)

        @JvmStatic
        suspend fun connectTunnelConfig(service: TunnelForegroundService, config: TunnelConfig, silent: Boolean): TunnelResult {
            service.lanClientConnection = null
            service.loadBalanceConnection = null
            service.activeConfigName = config.name
            service.currentConfigId = config.id
            if (!silent) AppServices.getLogManager().logInfo("Connecting ${config.name}.")
            return service.connectConfig(config, false)
        }

        @JvmStatic
        suspend fun connectLanClient(service: TunnelForegroundService, connection: LanClientConnection, silent: Boolean): TunnelResult {
            service.lanClientConnection = connection
            service.loadBalanceConnection = null
            service.currentConfigId = null
            service.activeConfigName = "Shared Tunnel ${connection.host}"
            val result = try {
                AppServices.getTunnelManager().connectLanGateway(connection.host, connection.port, service.reconnectInProgress)
            } catch (e: IllegalArgumentException) {
                AppServices.getTunnelManager().failConnection(e.message ?: "Gateway address is invalid.")
                return TunnelFailure(e.message ?: "Gateway address is invalid.")
            }
            return if (result is TunnelSuccess) service.routeAndConfirm(result) else result
        }

        @JvmStatic
        suspend fun connectLoadBalance(service: TunnelForegroundService, connection: LoadBalanceConnection, silent: Boolean): TunnelResult {
            service.loadBalanceConnection = connection
            service.lanClientConnection = null
            service.currentConfigId = null
            service.activeConfigName = connection.group.name
            val group = connection.group
            val configA = AppServices.getConfigRepository().findConfig(group.primaryConfigId)
            val configB = AppServices.getConfigRepository().findConfig(group.secondaryConfigId)
            // Both configs of the group must still exist; otherwise the connection fails before
            // any leg starts.
            if (configA == null || configB == null) {
                val message = "Load Balance group config not found."
                AppServices.getTunnelManager().failConnection(message)
                return TunnelFailure(message)
            }
            // The legs' SSH sockets are protected by the VPN service, which is up before they connect.
            TunnelVpnService.awaitProtection(service)
            val started = AppServices.getLoadBalanceManager().start(group, configA, configB).getOrElse {
                val message = it.message ?: "Load Balance failed to start."
                AppServices.getTunnelManager().failConnection(message)
                return TunnelFailure(message)
            }
            // The gateway connects to the loopback port that the started group reports.
            val result = AppServices.getTunnelManager().connectLoadBalanceGateway(
                "127.0.0.1", started.port, group.name, service.reconnectInProgress
            )
            return if (result is TunnelSuccess) service.routeAndConfirm(result) else result
        }

        @JvmStatic
        fun recordReconnectError(service: TunnelForegroundService, message: String) {
            // Also replaces the reason that a running reconnect loop reads.
            service.recordFailure(message)
            service.pendingReconnectReason = message
        }

        /** The engine's byte counters, or null when the engine keeps none. */
        @JvmStatic
        fun trafficSnapshot(service: TunnelForegroundService): EngineTrafficStats? = TunnelController.getTrafficStats()

        /** Both directions moved between the two readings. */
        @JvmStatic
        fun hasBidirectionalTraffic(service: TunnelForegroundService, before: EngineTrafficStats?, after: EngineTrafficStats?): Boolean =
            before != null && after != null && after.uploadBytes > before.uploadBytes && after.downloadBytes > before.downloadBytes

        /** Either direction moved between the two readings. */
        @JvmStatic
        fun hasTrafficAdvanced(service: TunnelForegroundService, before: EngineTrafficStats?, after: EngineTrafficStats?): Boolean =
            before != null && after != null && (after.uploadBytes > before.uploadBytes || after.downloadBytes > before.downloadBytes)

        /**
         * A TCP connect to host:port over the underlying network; null when there is no host or
         * port to try.
         */
        @JvmStatic
        fun tcpPing(host: String?, port: Int?, service: TunnelForegroundService, label: String): AutoPingResult? {
            if (host == null || port == null) return null
            // When there is an underlying network, the socket is bound to it, so the connect goes
            // around the VPN.
            val network = service.underlyingNetwork()
            val started = android.os.SystemClock.elapsedRealtime()
            // Any exception, a timeout included, gives an unhealthy result with the elapsed time.
            // Socket.use closes the socket on both paths, and elapsedRealtime is monotonic, so a
            // clock change does not skew the duration.
            return try {
                Socket().use { socket ->
                    network?.bindSocket(socket)
                    socket.connect(InetSocketAddress(host, port), 3_000)
                }
                AutoPingResult(true, label, "TCP", android.os.SystemClock.elapsedRealtime() - started, false)
            } catch (e: Exception) {
                AutoPingResult(false, label, "TCP", android.os.SystemClock.elapsedRealtime() - started, false)
            }
        }
    }
}
