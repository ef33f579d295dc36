package app.tunnel.worker

/** One second of tunnel traffic on the statistics screen, in bytes per second. */
data class SpeedSample(val txRate: Long, val rxRate: Long)

/**
 * The statistics screen's speed history: the last 30 samples and the counters of the previous
 * reading they are derived from (null until the first reading of a session).
 */
class TrafficHistory {
    @JvmField val samples: ArrayDeque<SpeedSample> = ArrayDeque()
    @JvmField var lastTxBytes: Long? = null
    @JvmField var lastRxBytes: Long? = null
    @JvmField var lastSampleTime: Long? = null
}
