package com.braroro.app.service

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import app.AppServices
import app.service.coroutine.SocketProtector
import app.tunnel.TunnelHelpers
import com.braroro.app.nativebridge.HevSocks5Tunnel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The VPN side of the tunnel: builds the TUN interface from the settings and hands it to the
 * native tun-to-socks bridge, which forwards it to the tunnel's local SOCKS endpoint. Its
 * protect() keeps the tunnel's own sockets off the TUN.
 */
class TunnelVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        AppServices.init(this)
        TunnelHelpers.primaryDispatcher = SocketProtector(this, 0)
        TunnelHelpers.fallbackDispatcher = SocketProtector(this, 1)
        // Set last: a connect waiting in awaitProtection goes on as soon as this is set.
        running = this
        AppServices.getLogManager().logInfo("VPN socket protector ready.")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            closeTunnel()
            stopSelf()
            return START_NOT_STICKY
        }
        // Brought up before an engine connects: onCreate has registered the protectors; no TUN yet.
        if (intent?.action == ACTION_PROTECT) return START_NOT_STICKY
        val host = intent?.getStringExtra(EXTRA_SOCKS_HOST)
        val port = intent?.getIntExtra(EXTRA_SOCKS_PORT, 0) ?: 0
        if (host == null || port <= 0) {
            stopSelf()
            return START_NOT_STICKY
        }
        val excludeApp = intent.getBooleanExtra(EXTRA_EXCLUDE_APP, false)
        val udpMode = intent.getStringExtra(EXTRA_UDP_MODE) ?: "udp"
        val mappedDns = intent.getBooleanExtra(EXTRA_MAPPED_DNS, false)
        scope.launch {
            val settings = AppServices.getSettingsRepository().settingsFlow.first()
            connectTunnelWithOptions(
                this@TunnelVpnService, AppServices.getTunnelManager().state.value.activeConfigId ?: "", excludeApp,
                host, port, settings.primaryDns, settings.secondaryDns, udpMode, settings.dnsEnabled, mappedDns, DEFAULT_MTU
            )
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        closeTunnel()
        super.onRevoke()
    }

    override fun onDestroy() {
        scope.cancel()
        closeTunnel()
        if (running === this) {
            running = null
            TunnelHelpers.primaryDispatcher = null
            TunnelHelpers.fallbackDispatcher = null
        }
        super.onDestroy()
    }

    private fun closeTunnel() {
        val open = tun ?: return
        tun = null
        HevSocks5Tunnel.stop()
        AppServices.getLogManager().logInfo("Tun-to-socks stopped.")
        runCatching { open.close() }
        AppServices.getLogManager().logInfo("TUN interface closed.")
    }

    companion object {
        /** The session id the protect hooks belong to. */
        const val TUNNEL_ID = 1
        const val DEFAULT_MTU = 1500
        private const val ACTION_STOP = "com.braroro.app.action.STOP_VPN"
        private const val ACTION_PROTECT = "com.braroro.app.action.PROTECT_SOCKETS"
        private const val EXTRA_SOCKS_HOST = "extra_socks_host"
        private const val EXTRA_SOCKS_PORT = "extra_socks_port"
        private const val EXTRA_EXCLUDE_APP = "extra_exclude_app"
        private const val EXTRA_UDP_MODE = "extra_socks_udp_mode"
        private const val EXTRA_MAPPED_DNS = "extra_prefer_mapped_dns"

        private val runningState = MutableStateFlow<TunnelVpnService?>(null)

        /** The running VPN service, if any. */
        @JvmStatic
        var running: TunnelVpnService?
            get() = runningState.value
            private set(value) { runningState.value = value }

        /**
         * Brings the VPN service up before an engine connects, so that the engine's own sockets are
         * protected when they are made (SshSocketFactory refuses to connect without a protector),
         * and waits for its onCreate, at most [timeoutMs]. The TUN is built later, by [start].
         */
        @JvmStatic
        suspend fun awaitProtection(context: Context, timeoutMs: Long = 10_000L) {
            if (running == null) context.startService(Intent(context, TunnelVpnService::class.java).setAction(ACTION_PROTECT))
            withTimeoutOrNull(timeoutMs) { runningState.first { it != null } }
        }

        /** Starts the VPN route to the tunnel's SOCKS endpoint, with the engine's UDP mode and DNS choice unchanged. */
        @JvmStatic
        fun start(context: Context, socksHost: String, socksPort: Int, excludeApp: Boolean, socksUdpMode: String, preferMappedDns: Boolean) {
            val intent = Intent(context, TunnelVpnService::class.java)
                .putExtra(EXTRA_SOCKS_HOST, socksHost)
                .putExtra(EXTRA_SOCKS_PORT, socksPort)
                .putExtra(EXTRA_EXCLUDE_APP, excludeApp)
                .putExtra(EXTRA_UDP_MODE, socksUdpMode)
                .putExtra(EXTRA_MAPPED_DNS, preferMappedDns)
            context.startService(intent)
        }

        @JvmStatic
        fun stop(context: Context) {
            if (running == null) return
            context.startService(Intent(context, TunnelVpnService::class.java).setAction(ACTION_STOP))
        }

        /** The same as connectTunnelWithOptions with the settings and the tunnel's SOCKS endpoint. */
        @JvmStatic
        suspend fun connectTunnel(service: TunnelVpnService, configId: String, mtu: Int): Boolean {
            val state = AppServices.getTunnelManager().state.value
            val host = state.socksHost ?: return false
            val port = state.socksPort ?: return false
            val settings = AppServices.getSettingsRepository().settingsFlow.first()
            return connectTunnelWithOptions(
                service, configId, state.excludeAppTrafficFromVpn, host, port, settings.primaryDns,
                settings.secondaryDns, "udp", settings.dnsEnabled, false, mtu
            )
        }

        /**
         * Builds the TUN interface (one IPv4 address, the default route, the DNS servers when DNS
         * is on, the app itself left out when asked) and starts tun-to-socks on it. False when the
         * system gives no interface or tun-to-socks does not start. One start at a time: a second start waits for the first.
         */
        @JvmStatic
        suspend fun connectTunnelWithOptions(
            service: TunnelVpnService,
            configId: String,
            excludeApp: Boolean,
            socksHost: String,
            socksPort: Int,
            primaryDns: String,
            secondaryDns: String,
            socksUdpMode: String,
            dnsEnabled: Boolean,
            preferMappedDns: Boolean,
            mtu: Int
        ): Boolean = startLock.withLock {
            val log = AppServices.getLogManager()
            service.closeTunnel()
            val builder = service.Builder()
                .setSession(configId.ifBlank { "tunnel" })
                .setMtu(mtu)
                .addAddress(TUN_ADDRESS, 30)
                .addRoute("0.0.0.0", 0)
            if (preferMappedDns) {
                runCatching { builder.addDnsServer(MAPPED_DNS_ADDRESS) }
            } else if (dnsEnabled) {
                for (dns in listOf(primaryDns, secondaryDns)) {
                    if (dns.isNotBlank()) runCatching { builder.addDnsServer(dns) }
                }
            }
            if (excludeApp) {
                runCatching { builder.addDisallowedApplication(service.packageName) }
            }
            val created = runCatching { builder.establish() }.getOrNull()
            if (created == null) {
                log.logError("VPN interface could not be created.")
                return@withLock false
            }
            service.tun = created
            log.logInfo("TUN interface created.")
            val config = File(service.filesDir, "tun2socks.yml")
            config.writeText(
                "tunnel:\n  mtu: $mtu\nsocks5:\n  address: '$socksHost'\n  port: $socksPort\n  udp: '$socksUdpMode'\n" +
                    (if (preferMappedDns) "mapdns:\n  address: '$MAPPED_DNS_ADDRESS'\n  port: 53\n" else "")
            )
            if (HevSocks5Tunnel.isAvailable() && HevSocks5Tunnel.start(config.absolutePath, created.fd)) {
                log.logInfo("Tun-to-socks active.")
            } else {
                log.logWarning("Tun-to-socks is not available on this device.")
                service.closeTunnel()
                return@withLock false
            }
            true
        }

        private val startLock = Mutex()

        private const val TUN_ADDRESS = "10.111.222.1"

        /** The other host address of the TUN's /30, so that queries to it go through the TUN. */
        private const val MAPPED_DNS_ADDRESS = "10.111.222.2"
    }
}
