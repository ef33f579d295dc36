/*
 * Reconnects one load-balancer session. The old handle is closed, and a new tunnel is built for
 * the session's config and name outside the owner's mutex. The result is installed under the mutex
 * only if the session is still the primary or secondary tunnel. On success the retry state and the
 * balancer leg's cached measurements are reset. On failure the next start time comes from the
 * backoff table. `publishState` runs after the lock is released, whatever the outcome.
 */
package app.tunnel

import android.os.SystemClock
import app.tunnel2.TunnelFailure
import app.tunnel2.TunnelSuccess
import kotlinx.coroutines.sync.withLock

class LoadBalanceReconnect(
    private val previous: ConnectionHandle?,
    private val owner: LoadBalancer2,
    private val source: TunnelSession,
) {
    suspend fun run() {
        // A failure while closing is swallowed so that the reconnect still goes ahead.
        previous?.runCatching { close() }
        val reconnected = owner.createTunnel(
            source.config,
            source.name,
        )
        val result = reconnected.second
        owner.mutex.withLock {
            // This is an identity check: if the session was replaced or removed while connecting,
            // the fresh connection is closed and dropped.
            if (owner.primaryTunnel !== source &&
                owner.secondaryTunnel !== source
            ) {
                reconnected.first.close()
                return@withLock
            }
            source.connection = reconnected.first
            source.stopRequested = false
            when (result) {
                is TunnelSuccess -> {
                    val socksHost = result.socksHost
                    val socksPort = result.socksPort
                    // `job` holds an endpoint only when both host and port are present.
                    source.job = if (socksHost != null && socksPort != null) {
                        Pair(socksHost, socksPort)
                    } else {
                        null
                    }
                    source.retryCount = 0
                    // A zero start time on success; the failure branch sets it to a future
                    // elapsedRealtime value instead.
                    source.startedAtMillis = 0L
                    val balancer = owner.balancer?.balancer
                    if (balancer != null) {
                        // Legs are keyed by session name; a missing leg skips the reset.
                        val leg = balancer.legs[source.name] as VolatileCache?
                        if (leg != null) {
                            // Reset the leg's measurements so the balancer treats it as fresh.
                            synchronized(balancer.lock) {
                                leg.cachedValue = null
                                leg.cachedDouble = 1.0
                                leg.cachedLong = 0L
                            }
                        }
                    }
                    owner.logger.logInfo("Load Balance ${source.config.name} reconnected.")
                }

                is TunnelFailure -> {
                    // Retry 1 reads index 0 and retry 6 or later reads index 4, so only the first
                    // five backoff entries are used.
                    source.retryCount++
                    val delayMillis = LoadBalancer2.RETRY_BACKOFF_MS[
                        (source.retryCount - 1)
                            .coerceIn(0, 4)
                    ]
                    source.startedAtMillis = SystemClock.elapsedRealtime() + delayMillis
                    owner.logger.logWarning(
                        "Load Balance ${source.config.name} failed to start: ${result.technicalMessage}",
                    )
                    // The logged wait is at least 8 s and is truncated to whole seconds: a 15,500
                    // ms delay logs "15s".
                    val seconds = maxOf(
                        delayMillis,
                        8_000L,
                    ) / 1_000
                    owner.logger.logWarning("Load Balance ${source.config.name} is unreachable. Retrying in ${seconds}s.")
                }
            }
        }
        owner.publishState()
    }
}
