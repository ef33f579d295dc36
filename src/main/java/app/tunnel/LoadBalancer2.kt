/*
 * Runs two tunnel legs side by side behind one local relay that spreads traffic between them.
 * Through start, startGroup connects both legs one after the other under the mutex. It then builds
 * a LoadBalanceRelay whose legs read each leg's current SOCKS endpoint through lambdas, starts it
 * and launches monitorLegs. Every eight seconds monitorLegs has checkLeg reconnect any leg whose
 * handle is not open, with a growing wait between failed attempts, and publishState turns handles
 * and relay statistics into the LoadBalanceState flow. stop and stopLocked tear it all down, and
 * attempts still connecting sit in pendingHandles so cancelPending can close them without the
 * lock.
 */
package app.tunnel

import android.os.SystemClock
import app.tunnel2.LogForwarder
import app.tunnel2.SshConnector
import app.tunnel2.TunnelFailure
import app.tunnel2.TunnelResult
import app.tunnel2.TunnelSuccess
import app.tunnel2.XrayCore
import com.braroro.app.data.model.LoadBalanceGroup
import com.braroro.app.data.model.TunnelConfig
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * legA, legB, balancer, groupId and healthJob change only under mutex, while publishState and
 * legStatus read the volatile fields without it, from the relay callback and from reconnect
 * coroutines.
 */
class LoadBalancer2(
    val logger: TunnelStatusLog,
    val scope: CoroutineScope,
    val poolSize: Int
) {
    @Volatile
    var legA: LoadBalanceLeg? = null

    @Volatile
    var legB: LoadBalanceLeg? = null

    @Volatile
    var balancer: LoadBalanceRelay? = null

    var groupId: String? = null

    /**
     * The legs as the older single-leg reconnect ([LoadBalanceReconnect]) knows them. Nothing sets
     * them, so such a reconnect finds its leg gone and closes the new connection.
     */
    @Volatile
    var primaryTunnel: TunnelSession? = null

    @Volatile
    var secondaryTunnel: TunnelSession? = null
    var healthJob: Job? = null
    val mutex = Mutex()

    // Handles whose connection attempt is still in progress
    val pendingHandles: ConcurrentHashMap.KeySetView<ConnectionHandle, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Starts at the same idle value that stopLocked restores when a group is torn down.
     */
    val mutableState = MutableStateFlow(LoadBalanceState(null, null, null, null, null, 31))
    val state: StateFlow<LoadBalanceState> = mutableState.asStateFlow()

    /**
     * Picks the engine from the config: an SSH connector when config.ssh is set, otherwise an
     * XrayCore named after the leg id. The handle stays in pendingHandles only while the blocking
     * connect or start call runs, and the finally removes it even when that call throws, so
     * cancelPending only sees attempts in flight.
     */
    fun connectLeg(config: TunnelConfig, legId: String): Pair<ConnectionHandle, TunnelResult> {
        if (config.ssh != null) {
            val connector = SshConnector()
            val handle = ConnectionHandle(0, connector)
            pendingHandles.add(handle)
            val result = try {
                connector.connect(config, logger, LogForwarder.INSTANCE)
            } finally {
                pendingHandles.remove(handle)
            }
            return handle to result
        }
        val core = XrayCore(legId)
        val handle = ConnectionHandle(1, core)
        pendingHandles.add(handle)
        val result = try {
            core.start(config, logger)
        } finally {
            pendingHandles.remove(handle)
        }
        return handle to result
    }

    /** [connectLeg] under the name the older single-leg reconnect uses. */
    fun createTunnel(config: TunnelConfig, legId: String): Pair<ConnectionHandle, TunnelResult> = connectLeg(config, legId)

    // Periodically checks both legs and reconnects the ones that went down
    suspend fun monitorLegs() {
        // Each pass sleeps, then checks both legs under the mutex; withLock is inline, so if
        // stopLocked has cleared either leg the return leaves monitorLegs itself and monitoring of
        // that group ends.
        while (scope.isActive) {
            delay(8000L)
            mutex.withLock {
                val a = legA ?: return
                val b = legB ?: return
                checkLeg(a)
                checkLeg(b)
            }
            // Published outside the lock; reconnects started by checkLeg publish again once they
            // finish.
            publishState()
        }
    }

    /**
     * Copies the set first, since connectLeg removes entries from other threads as attempts
     * finish. start and stop call this before taking the mutex, which startGroup holds while its
     * legs connect, so those attempts get closed without waiting for the lock.
     */
    suspend fun cancelPending() {
        val handles = ArrayList(pendingHandles)
        if (handles.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                handles.forEach { it.close() }
            }
        }
    }

    /**
     * Runs under the mutex from monitorLegs. An open handle resets the backoff, and a closed one
     * still inside its wait only clears the endpoint, so the relay's lambda returns null for it.
     * Otherwise the leg is marked reconnecting, which makes later checks skip it, and the
     * reconnect runs on IO outside the lock.
     */
    fun checkLeg(leg: LoadBalanceLeg) {
        if (leg.reconnecting) return
        if (leg.handle?.isOpen() == true) {
            leg.retryCount = 0
            leg.nextRetryAt = 0L
            return
        }
        if (SystemClock.elapsedRealtime() < leg.nextRetryAt) {
            leg.endpoint = null
            return
        }
        leg.reconnecting = true
        leg.endpoint = null
        val oldHandle = leg.handle
        logger.logWarning("Load Balance ${leg.config.name} is down, reconnecting...")
        scope.launch(Dispatchers.IO) {
            try {
                oldHandle?.close()
                val error = startLeg(leg)
                // The connect may take long, so the leg is compared with the current legs under
                // the lock; if a stop or a new group replaced it, the new handle is closed and
                // nothing is recorded.
                val stale = mutex.withLock {
                    val gone = leg !== legA && leg !== legB
                    if (gone) leg.handle?.close()
                    gone
                }
                if (stale) return@launch
                if (error == null) {
                    leg.retryCount = 0
                    leg.nextRetryAt = 0L
                } else {
                    // Example: the first failure sets retryCount 1 and the next check retries at
                    // once; the second waits 5000 ms, the third 10000 ms, and the fourth and later
                    // 20000 ms, as the index is capped at the last entry.
                    leg.retryCount++
                    leg.nextRetryAt = SystemClock.elapsedRealtime() +
                        RETRY_BACKOFF_MS[minOf(leg.retryCount, RETRY_BACKOFF_MS.lastIndex)]
                }
            } finally {
                // Cleared in finally so a throwing close or connect never leaves the leg skipped
                // by every later check.
                leg.reconnecting = false
            }
            publishState()
        }
    }

    /**
     * Does nothing until both legs exist.
     */
    fun publishState() {
        val a = legA
        val b = legB
        if (a == null || b == null) return
        val balancer = this.balancer
        val stats = if (balancer != null) {
            val tracker = balancer.balancer
            // Statistics are read under the tracker's own lock so the distribution and leg entries
            // come from one moment; an exclusion time is kept only while it lies after the tracker
            // clock, and a leg missing from the distribution gets share 0.0.
            val list = synchronized(tracker.lock) {
                val now = tracker.clock.invoke() as Long
                val shares = tracker.computeDistribution(now) as Map<*, *>
                (tracker.legs as Map<String, VolatileCache>).map { (key, entry) ->
                    LegHealth(
                        key,
                        entry.cachedValue,
                        entry.cachedDouble,
                        entry.cachedLong.takeIf { it > now },
                        shares[key] as Double? ?: 0.0
                    )
                }
            }
            list.associateBy { it.legId }
        } else {
            null
        }
        val traffic = balancer?.snapshot()?.perLeg
        val aliveA = a.handle?.isOpen() == true
        val aliveB = b.handle?.isOpen() == true
        // Status comes from open handles only: both open gives ACTIVE, both closed ERROR, exactly
        // one open DEGRADED.
        val status = if (aliveA && aliveB) {
            LoadBalanceStatus.ACTIVE
        } else if (!aliveA && !aliveB) {
            LoadBalanceStatus.ERROR
        } else {
            LoadBalanceStatus.DEGRADED
        }
        mutableState.value = LoadBalanceState(
            status,
            groupId,
            legStatus(a, stats, traffic),
            legStatus(b, stats, traffic),
            null,
            0
        )
    }

    suspend fun start(
        group: LoadBalanceGroup,
        configA: TunnelConfig,
        configB: TunnelConfig
    ): Result<LoadBalanceGatewayEndpoint> {
        // Cancellation stops everything in a NonCancellable context and rethrows; any other
        // failure is published as an ERROR state with its message, or a default text, and returned
        // as a failure.
        return try {
            cancelPending()
            Result.success(startGroup(group, configA, configB))
        } catch (e: CancellationException) {
            withContext(NonCancellable) { stop() }
            throw e
        } catch (e: Throwable) {
            mutableState.value = LoadBalanceState(
                LoadBalanceStatus.ERROR,
                groupId,
                null,
                null,
                e.message ?: "Load Balance failed to start.",
                0
            )
            Result.failure(e)
        }
    }

    // Returns the error message, or null when the leg came up
    suspend fun startLeg(leg: LoadBalanceLeg): String? {
        // The blocking connect runs on IO, and the handle is stored even when the result is a
        // failure, so stopLocked closes it as well.
        val (handle, result) = withContext(Dispatchers.IO) { connectLeg(leg.config, leg.id) }
        leg.handle = handle
        return when (result) {
            is TunnelSuccess -> {
                val host = result.socksHost
                val port = result.socksPort
                // A success missing either host or port leaves the endpoint null.
                leg.endpoint = if (host != null && port != null) host to port else null
                null
            }
            else -> {
                // Any result other than TunnelSuccess is treated as a TunnelFailure, and its
                // technical message becomes the leg's error.
                result as TunnelFailure
                logger.logWarning("Load Balance ${leg.config.name} failed to start: ${result.technicalMessage}")
                result.technicalMessage
            }
        }
    }

    suspend fun startGroup(
        group: LoadBalanceGroup,
        configA: TunnelConfig,
        configB: TunnelConfig
    ): LoadBalanceGatewayEndpoint = mutex.withLock {
        // Tears down any earlier group first, within the same lock hold.
        stopLocked()
        groupId = group.id
        mutableState.value = LoadBalanceState(LoadBalanceStatus.STARTING, group.id, null, null, null, 0)
        val a = LoadBalanceLeg("lb-a", configA)
        val b = LoadBalanceLeg("lb-b", configB)
        legA = a
        legB = b
        // Legs connect one after another; one failure is tolerated, since the relay reads each
        // endpoint lazily and the monitor can retry that leg later, but both failing tears the
        // group down.
        val errorA = startLeg(a)
        val errorB = startLeg(b)
        if (errorA != null && errorB != null) {
            stopLocked()
            throw IllegalStateException(
                "Load Balance could not start. ${configA.name}: $errorA ${configB.name}: $errorB"
            )
        }
        // Each relay leg gets a lambda returning the current endpoint, so a reconnect that changes
        // the endpoint needs no new relay; the first callback passed calls publishState.
        val balancer = LoadBalanceRelay(
            listOf(
                app.tunnel.LoadBalanceLeg(a.id, configA.name) { a.endpoint },
                app.tunnel.LoadBalanceLeg(b.id, configB.name) { b.endpoint }
            ),
            poolSize,
            group.strategy,
            { publishState() },
            { }
        )
        // If the relay fails to start, the legs are closed even under cancellation before the
        // error is rethrown.
        val port = try {
            withContext(Dispatchers.IO) { balancer.start() }
        } catch (e: Throwable) {
            withContext(NonCancellable) { stopLocked() }
            throw e
        }
        // Stored and monitored only after the relay started, so publishState reads statistics only
        // from a running relay.
        this.balancer = balancer
        healthJob = scope.launch { monitorLegs() }
        publishState()
        LoadBalanceGatewayEndpoint(port)
    }

    suspend fun stop() {
        cancelPending()
        mutex.withLock {
            stopLocked()
        }
    }

    /**
     * Callers hold the mutex. Takes the relay and leg handles first, clears every field and resets
     * the state, then closes them on IO, so a reconnect finishing later finds its leg gone and
     * closes its own handle.
     */
    suspend fun stopLocked() {
        healthJob?.cancel(null)
        healthJob = null
        val balancer = this.balancer
        val handles = listOfNotNull(legA?.handle, legB?.handle)
        this.balancer = null
        legA = null
        legB = null
        groupId = null
        mutableState.value = LoadBalanceState(null, null, null, null, null, 31)
        if (balancer != null || handles.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                balancer?.close()
                handles.forEach { it.close() }
            }
        }
    }

    /** One leg's running state: its config, engine handle, SOCKS endpoint and reconnect backoff. */
    class LoadBalanceLeg(val id: String, val config: TunnelConfig) {
        /**
         * Replaced by startLeg on every connect; checkLeg closes the previous one before
         * reconnecting.
         */
        @Volatile
        var handle: ConnectionHandle? = null

        @Volatile
        var endpoint: Pair<String, Int>? = null

        @Volatile
        var reconnecting = false
        /**
         * retryCount and nextRetryAt, in elapsedRealtime millis with 0 meaning no wait, are
         * written by checkLeg and its reconnect coroutine.
         */
        var retryCount = 0
        var nextRetryAt = 0L
    }

    companion object {
        // Delay before the next reconnect attempt, indexed by retry count
        val RETRY_BACKOFF_MS = longArrayOf(0L, 0L, 5000L, 10000L, 20000L)

        /**
         * Reconnecting takes precedence over a closed handle, and a closed handle over exclusion,
         * so EXCLUDED shows only while the connection is open; missing statistics default to
         * success rate 1.0, weight 0.5 and zero traffic.
         */
        fun legStatus(
            leg: LoadBalanceLeg,
            stats: Map<String, LegHealth>?,
            traffic: Map<String, LoadBalanceLegMetrics>?
        ): LoadBalanceLegState {
            val legStats = stats?.get(leg.id)
            val legTraffic = traffic?.get(leg.id)
            val alive = leg.handle?.isOpen() == true
            val state = when {
                leg.reconnecting -> LoadBalanceLegStatus.CONNECTING
                !alive -> LoadBalanceLegStatus.FAILED
                legStats?.excludedUntilMillis != null -> LoadBalanceLegStatus.EXCLUDED
                else -> LoadBalanceLegStatus.ACTIVE
            }
            return LoadBalanceLegState(
                leg.config.id,
                leg.config.name,
                state,
                legStats?.latencyMillisEwma,
                legStats?.successRateEwma ?: 1.0,
                legStats?.weight ?: 0.5,
                legTraffic?.uploadBytes ?: 0L,
                legTraffic?.downloadBytes ?: 0L
            )
        }
    }
}
