/*
 * Keeps one observable tunnel state and moves it through connecting, connected, failed,
 * reconnecting and disconnected phases for the rest of the app. Each public method except
 * reportError changes that state only while holding one mutex, and most of them bump a shared
 * generation counter before they suspend. A connect or disconnect that finishes after a newer call
 * has started therefore sees a changed counter and drops its own result. The connect methods end
 * in CONNECTING or RECONNECTING with SOCKS details filled in, and confirmConnected must then be
 * called to reach CONNECTED and start a watchdog that copies traffic counters into the state.
 */
package app.tunnel

import app.tunnel2.TunnelFailure
import app.tunnel2.TunnelController
import app.tunnel2.TunnelResult
import app.tunnel2.TunnelSuccess
import com.braroro.app.data.model.TunnelConfig
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The listener receives every log line written here, and the scope owns the watchdog coroutine, so
 * cancelling that scope also stops the traffic polling.
 */
class TunnelManager(
    @JvmField val listener: TunnelStatusLog,
    private val scope: CoroutineScope
) {
    /**
     * Guards stateFlow writes, generation and watchdogJob. The kotlinx Mutex is not reentrant, so
     * code running under the lock must not call another method here that takes it. reportError
     * does not lock by itself, and the callers in this class invoke it while already holding the
     * lock.
     */
    private val mutex = Mutex()
    private val stateFlow = MutableStateFlow(TunnelState())
    /**
     * Holds at most one polling job; it is replaced or cleared only through cancelWatchdogLocked
     * under the mutex.
     */
    private var watchdogJob: Job? = null
    // Bumped on every state change; work started under an older value is treated as cancelled.
    private var generation: Long = 0L
    /**
     * Read-only view for observers; all writes go through stateFlow inside this class.
     */
    val state: StateFlow<TunnelState> = stateFlow.asStateFlow()

    /**
     * Sets only the status and the name, with no SOCKS details, so a later confirmConnected
     * returns false for this state.
     */
    suspend fun connectToHost(host: String) {
        mutex.withLock {
            generation++
            cancelWatchdogLocked()
            stateFlow.value = TunnelState(
                status = ConnectionState.CONNECTING,
                activeConfigName = host
            )
        }
        // The pause runs after the lock is released, so other calls can change the state while it
        // waits.
        withContext(Dispatchers.IO) {
            delay(250)
        }
    }

    suspend fun connectWithConfig(config: TunnelConfig, isReconnect: Boolean): TunnelResult {
        // Invalid configs never reach TunnelController. The joined errors pass through reportError
        // and may be reworded if they contain a known marker, but the returned TunnelFailure
        // carries the raw joined text.
        val validation = ConfigValidator.validate(config)
        if (!validation.valid) {
            val message = validation.errors.joinToString("\n")
            mutex.withLock {
                generation++
                cancelWatchdogLocked()
                reportError(message, ConnectionState.FAILED)
            }
            withContext(Dispatchers.IO) {
                delay(250)
            }
            return TunnelFailure(message)
        }

        val phase = if (isReconnect) ConnectionState.RECONNECTING else ConnectionState.CONNECTING
        // Captures the counter after the bump. Example: generation 4 becomes 5, and
        // startGeneration is 5. If disconnect runs during the engine call, generation becomes 6,
        // the check below fails, and the caller gets "Connection was cancelled." while the state
        // is left untouched.
        val startGeneration = mutex.withLock {
            generation++
            cancelWatchdogLocked()
            stateFlow.value = TunnelState(
                status = phase,
                activeConfigId = config.id,
                activeConfigName = config.name
            )
            generation
        }
        listener.logInfo("Connecting ${config.type}")

        // The engine call runs outside the lock on the IO dispatcher, so it can take long without
        // blocking state reads or a concurrent disconnect.
        val result = withContext(Dispatchers.IO) {
            TunnelController.connect(config, listener)
        }
        return mutex.withLock {
            // Only the newest operation may write its outcome into the state.
            if (startGeneration == generation) {
                // On success the status stays at the starting phase; CONNECTED comes only from
                // confirmConnected. On failure, a reconnect attempt stays RECONNECTING, so a retry
                // cycle keeps going instead of ending in FAILED.
                when (result) {
                    is TunnelSuccess -> {
                        // The endpoint is logged only when both host and port are present.
                        if (result.socksHost != null && result.socksPort != null) {
                            listener.logInfo("Engine active: ${result.mode} socks=${result.socksHost}:${result.socksPort}.")
                        }
                        // copy keeps activeConfigId and activeConfigName from the state set before
                        // the call.
                        stateFlow.value = stateFlow.value.copy(
                            status = phase,
                            mode = result.mode,
                            socksHost = result.socksHost,
                            socksPort = result.socksPort,
                            canRouteDeviceTraffic = result.canRouteDeviceTraffic,
                            excludeAppTrafficFromVpn = result.excludeAppTrafficFromVpn,
                            lastError = null
                        )
                    }
                    is TunnelFailure -> reportError(
                        message = result.technicalMessage,
                        phase = if (isReconnect) ConnectionState.RECONNECTING else ConnectionState.FAILED
                    )
                }
                result
            } else {
                TunnelFailure("Connection was cancelled.")
            }
        }
    }

    suspend fun connectLanGateway(host: String, port: Int, isReconnect: Boolean): TunnelResult {
        // Bad arguments throw IllegalArgumentException before any state change or generation bump.
        require(host.isNotBlank()) { "Gateway address is required." }
        require(port in 1..65535) { "Gateway port is invalid." }
        val phase = if (isReconnect) ConnectionState.RECONNECTING else ConnectionState.CONNECTING
        val startGeneration = mutex.withLock {
            generation++
            cancelWatchdogLocked()
            stateFlow.value = TunnelState(status = phase, activeConfigName = "Shared Tunnel $host")
            generation
        }
        withContext(Dispatchers.IO) {
            delay(250)
        }
        // The success result is built from the arguments here rather than returned by
        // TunnelController.
        val connected = TunnelSuccess("lan-client", host, port, true, "udp", true, true)
        return mutex.withLock {
            if (startGeneration == generation) {
                // The status is not touched and stays at the starting phase. Setting
                // canRouteDeviceTraffic to true lets confirmConnected promote this state to
                // CONNECTED.
                stateFlow.value = stateFlow.value.copy(
                    mode = connected.mode,
                    socksHost = connected.socksHost,
                    socksPort = connected.socksPort,
                    canRouteDeviceTraffic = true,
                    excludeAppTrafficFromVpn = true,
                    lastError = null
                )
                listener.logInfo("LAN share gateway is reachable.")
                connected
            } else {
                TunnelFailure("Connection was cancelled.")
            }
        }
    }

    suspend fun connectLoadBalanceGateway(
        host: String,
        port: Int,
        configName: String,
        isReconnect: Boolean
    ): TunnelResult {
        require(host.isNotBlank()) { "Load Balance gateway address is required." }
        require(port in 1..65535) { "Load Balance gateway port is invalid." }
        val phase = if (isReconnect) ConnectionState.RECONNECTING else ConnectionState.CONNECTING
        val startGeneration = mutex.withLock {
            generation++
            cancelWatchdogLocked()
            // A fixed config id marks this session, while the user-facing name comes from the
            // caller.
            stateFlow.value = TunnelState(status = phase, activeConfigId = "load-balance", activeConfigName = configName)
            generation
        }
        withContext(Dispatchers.IO) {
            delay(250)
        }
        val connected = TunnelSuccess("load-balance", host, port, true, "udp", true, true)
        return mutex.withLock {
            if (startGeneration == generation) {
                stateFlow.value = stateFlow.value.copy(
                    mode = connected.mode,
                    socksHost = connected.socksHost,
                    socksPort = connected.socksPort,
                    canRouteDeviceTraffic = true,
                    excludeAppTrafficFromVpn = true,
                    lastError = null
                )
                listener.logInfo("Load Balance gateway is reachable.")
                connected
            } else {
                TunnelFailure("Connection was cancelled.")
            }
        }
    }

    suspend fun disconnect() {
        // Both values are set under the lock and read after it is released, so the second locked
        // step can tell whether it is still the newest operation.
        var stopGeneration = 0L
        var shouldLog = false
        mutex.withLock {
            stopGeneration = generation + 1
            generation = stopGeneration
            cancelWatchdogLocked()
            // When the state is already DISCONNECTED, nothing is logged, but the pause and the
            // reset below still run.
            shouldLog = stateFlow.value.status != ConnectionState.DISCONNECTED
            if (shouldLog) {
                stateFlow.value = stateFlow.value.copy(status = ConnectionState.DISCONNECTING)
            }
        }
        if (shouldLog) listener.logInfo("Stopping tunnel.")
        withContext(Dispatchers.IO) { delay(250) }
        mutex.withLock {
            // If a connect started during the pause, the counter has moved on and the reset is
            // skipped, so the new attempt's state survives.
            if (stopGeneration == generation) {
                // A fresh TunnelState drops the config, the error and the traffic counters.
                stateFlow.value = TunnelState(status = ConnectionState.DISCONNECTED)
            }
        }
        if (shouldLog) listener.logInfo("Status disconnected.")
    }

    suspend fun confirmConnected(): Boolean {
        val ready = mutex.withLock {
            val current = stateFlow.value
            // Only an attempt in progress can be confirmed; calling this on CONNECTED, FAILED or
            // DISCONNECTED returns false and changes nothing.
            if (current.status != ConnectionState.CONNECTING && current.status != ConnectionState.RECONNECTING) {
                return@withLock false
            }
            // Requires the route details written by a successful connect method.
            if (!current.canRouteDeviceTraffic || current.socksHost == null || current.socksPort == null) {
                return@withLock false
            }
            // Wall-clock milliseconds mark the session start for observers.
            val startedAt = System.currentTimeMillis()
            stateFlow.value = current.copy(
                status = ConnectionState.CONNECTED,
                connectedAt = startedAt,
                lastError = null
            )
            // Stops any earlier watchdog before starting a new one, so two loops never poll at
            // once.
            cancelWatchdogLocked()
            // The loop ends only through cancellation. It keeps running when the status is not
            // CONNECTED and just skips the update, and it takes the mutex on each tick, so its
            // writes never interleave with other state changes.
            watchdogJob = scope.launch {
                while (true) {
                    delay(1_500)
                    mutex.withLock {
                        val snapshot = stateFlow.value
                        if (snapshot.status == ConnectionState.CONNECTED) {
                            // The engine's byte counters go into the state, so the session's traffic is recorded.
                            val traffic = TunnelController.getTrafficStats()
                            // Null statistics leave the state unchanged instead of zeroing the
                            // counters.
                            stateFlow.value = if (traffic == null) snapshot else snapshot.copy(uploadBytes = traffic.uploadBytes, downloadBytes = traffic.downloadBytes)
                        }
                        Unit
                    }
                }
            }
            true
        }
        // Logging happens after the lock is released, and only on success.
        if (ready) listener.logInfo("Connection is ready.")
        return ready
    }

    /**
     * Always ends in FAILED and invalidates any connect still in flight.
     */
    suspend fun failConnection(message: String) {
        mutex.withLock {
            generation++
            cancelWatchdogLocked()
            reportError(message, ConnectionState.FAILED)
        }
        withContext(Dispatchers.IO) {
            delay(250)
        }
    }

    suspend fun handleConnectionLost() {
        // Acts only on CONNECTED. In any other phase, nothing changes and no pause happens, so an
        // attempt in progress is neither cancelled nor marked failed.
        val lost = mutex.withLock {
            val current = stateFlow.value
            if (current.status == ConnectionState.CONNECTED) {
                generation++
                // The watchdog is stopped so it does not outlive this connection.
                cancelWatchdogLocked()
                reportError("Tunnel engine was closed by the server or network.", ConnectionState.FAILED)
                true
            } else {
                false
            }
        }
        if (lost) {
            withContext(Dispatchers.IO) {
                delay(250)
            }
        }
    }

    /**
     * Must run with the mutex held. cancel only requests that the job stop, and clearing the field
     * lets confirmConnected start a new job.
     */
    private fun cancelWatchdogLocked() {
        watchdogJob?.cancel()
        watchdogJob = null
    }

    /**
     * With keepReconnect set, the state stays RECONNECTING and reportError logs a warning instead
     * of an error.
     */
    suspend fun failWithMessage(message: String, keepReconnect: Boolean) {
        mutex.withLock {
            generation++
            cancelWatchdogLocked()
            reportError(
                message = message,
                phase = if (keepReconnect) ConnectionState.RECONNECTING else ConnectionState.FAILED
            )
        }
        withContext(Dispatchers.IO) {
            delay(250)
        }
    }

    suspend fun reconnect(message: String) {
        // Once the user has disconnected or is disconnecting, a reconnect request is ignored so it
        // cannot revive the session.
        val shouldReconnect = mutex.withLock {
            val current = stateFlow.value
            if (current.status == ConnectionState.DISCONNECTED || current.status == ConnectionState.DISCONNECTING) {
                return@withLock false
            }
            generation++
            cancelWatchdogLocked()
            // Keeps the config identity and lastError but clears route details, so
            // confirmConnected refuses until a connect method fills them again. The generation
            // bump above makes any result still in flight come back as cancelled.
            stateFlow.value = current.copy(
                status = ConnectionState.RECONNECTING,
                connectedAt = null,
                mode = null,
                socksHost = null,
                socksPort = null,
                canRouteDeviceTraffic = false,
                excludeAppTrafficFromVpn = false
            )
            true
        }
        if (shouldReconnect) {
            listener.logWarning("$message. Preparing a fresh tunnel.")
            withContext(Dispatchers.IO) {
                delay(250)
            }
        }
    }

    /**
     * The first matching branch wins, so specific markers must stay above generic ones. Example:
     * "xray tls handshake failed" matches its own Xray branch before the general "tls" or
     * "handshake" branch. "invalid payload response" is likewise checked before plain "payload".
     * Matching is case-insensitive because the message is lowercased with Locale.ROOT.
     */
    fun reportError(message: String, phase: ConnectionState) {
        val normalized = message.lowercase(Locale.ROOT)
        val userMessage = when {
            normalized.contains("sni tidak valid") ||
                normalized.contains("invalid input to toascii") ->
                "Invalid SNI. Use hostname only without port, for example: ssl-listen.noice.id."
            normalized.contains("xray authentication rejected") ->
                "Unable to connect through Xray. The account may be locked or expired, or the UUID/password is incorrect."

            normalized.contains("xray account or protocol was rejected") ->
                "Unable to connect through Xray. Check account lock/expiry, UUID/password, and protocol."

            normalized.contains("xray websocket transport was rejected") ->
                "Xray WebSocket was rejected. Check WS path, host header, port, and TLS/NTLS."

            normalized.contains("xray reality handshake failed") ->
                "Xray REALITY failed. Check server name, public key, short ID, fingerprint, flow, and port."

            normalized.contains("xray tls handshake failed") ->
                "Xray TLS failed. Check SNI, host, port, certificate mode, and TLS/NTLS."

            normalized.contains("xray server host could not be resolved") ->
                "Xray server host could not be resolved. Check the domain and DNS settings."

            normalized.contains("xray server refused the connection") ->
                "Xray server refused the connection. Check the server service and port."

            normalized.contains("xray server connection timed out") ->
                "Xray server did not respond in time. Check the network, server, and port."

            normalized.contains("xray local proxy did not become ready") ->
                "Xray core could not become ready. Retry once; if it repeats, check the config or restart the app."

            normalized.contains("xray outbound check failed") ->
                "Unable to connect to the internet through Xray. Check account lock/expiry, UUID/password, protocol, port, path, and TLS/SNI."

            normalized.contains("lan gateway authentication failed") ->
                "Unable to use the shared tunnel. Check the hotspot connection, host address, access code, and host tunnel status."
            // The marker list lives in AuthFailureMessages, and any single hit selects the SSH
            // login text.
            AuthFailureMessages.authFailureMarkers.any { normalized.contains(it) } ->
                "SSH login rejected. Username/password may be incorrect, expired, or locked by the server (multi-login)."
            normalized.contains("unknownhost") || normalized.contains("unknown host") ->
                "Host/proxy not found. Check the server, SNI, or proxy address."
            normalized.contains("connection refused") || normalized.contains("econnrefused") ->
                "SSH port refused the connection. Check host and port."
            normalized.contains("unreachable") || normalized.contains("failed to connect") ->
                "Server is unreachable. Check network or host."
            // Catches "timeout" only; a message reading "timed out" does not match here.
            normalized.contains("timeout") ->
                "Connection took too long to respond. Try another mode."
            normalized.contains("algorithm negotiation") ->
                "The SSH server algorithm is not compatible with this app."
            normalized.contains("ssh connection was interrupted") ->
                "SSH connection was interrupted. Retrying."
            normalized.contains("ssh connection failed") || normalized.contains("jschexception") ->
                "SSH connection failed. Check config and network."
            normalized.contains("tls") || normalized.contains("handshake") ->
                "TLS/SNI failed. Try another SNI or Non-TLS mode."
            normalized.contains("invalid payload response") ->
                "WebSocket payload was rejected by the server. Check host, path, and payload headers."
            normalized.contains("payload") ->
                "Payload is invalid or not compatible."
            normalized.contains("expired") || normalized.contains("kedaluwarsa") ->
                "Config has expired."
            normalized.contains("version") || normalized.contains("versi") ->
                "This config version is not supported by this app."
            normalized.contains("permission") || normalized.contains("izin") ->
                "VPN permission was not granted."
            // Only a blank message that matched no marker gets the generic text. Any other
            // unmatched message is shown unchanged.
            message.isBlank() -> "Connection failed. Check config and network."
            else -> message
        }
        // Clears every route and session field but keeps the config id, the name and the traffic
        // counters through copy.
        stateFlow.value = stateFlow.value.copy(
            status = phase,
            connectedAt = null,
            mode = null,
            socksHost = null,
            socksPort = null,
            canRouteDeviceTraffic = false,
            excludeAppTrafficFromVpn = false,
            lastError = userMessage
        )
        // RECONNECTING is logged as a warning because a retry is still expected; every other phase
        // is logged as an error.
        if (phase == ConnectionState.RECONNECTING) {
            listener.logWarning(userMessage)
        } else {
            listener.logError(userMessage)
        }
    }
}
