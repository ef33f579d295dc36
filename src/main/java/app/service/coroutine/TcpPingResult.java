/*
 * Value holding whether a TCP ping was healthy and how long it took. The hash is 31 times
 * healthy's hash plus Long.hashCode of the duration; e.g. true and 5 give 31 × 1231 + 5 = 38166.
 */
package app.service.coroutine;

public final class TcpPingResult {
    public final boolean healthy;
    public final long durationMillis;

    /**
     * The duration comes first and the flag second, the reverse of the field and toString order,
     * so callers must pass them in that order.
     */
    public TcpPingResult(long durationMillis, boolean healthy) {
        this.healthy = healthy;
        this.durationMillis = durationMillis;
    }

    @Override
    public final boolean equals(Object other) {
        // Identity short-circuits to true. Otherwise both fields must match; null or any other
        // type gives false.
        if (this != other) {
            if (other instanceof TcpPingResult) {
                TcpPingResult tcpPingResult = (TcpPingResult) other;
                if (this.healthy == tcpPingResult.healthy) {
                    if (this.durationMillis == tcpPingResult.durationMillis) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hashCode = Boolean.hashCode(this.healthy) * 31;
        long j = this.durationMillis;
        return Long.hashCode(j) + hashCode;
    }

    @Override
    public final String toString() {
        return "TcpPingResult(healthy=" + this.healthy + ", durationMillis=" + this.durationMillis + ")";
    }
}
