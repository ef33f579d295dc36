/*
 * Outcome of one SOCKS probe: health flag, parsed HTTP status (null when none was read) and
 * elapsed milliseconds, with value equality over all three.
 */
package app.tunnel;

import java.util.Objects;

public final class SocksHealthProbeResult {
    public final boolean healthy;
    public final long durationMillis;
    public final Integer statusCode;

    public SocksHealthProbeResult(boolean healthy, Integer statusCode, long durationMillis) {
        this.healthy = healthy;
        this.statusCode = statusCode;
        this.durationMillis = durationMillis;
    }

    @Override // java.lang.Object
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SocksHealthProbeResult)) {
            return false;
        }
        SocksHealthProbeResult that = (SocksHealthProbeResult) other;
        if (this.healthy != that.healthy || !Objects.equals(this.statusCode, that.statusCode)) {
            return false;
        }
        return this.durationMillis == that.durationMillis;
    }

    @Override // java.lang.Object
    public int hashCode() {
        int iHashCode = Boolean.hashCode(this.healthy) * 31;
        Integer num = this.statusCode;
        return ((iHashCode + (num == null ? 0 : num.hashCode())) * 31) + Long.hashCode(this.durationMillis);
    }

    @Override // java.lang.Object
    public String toString() {
        return "SocksHealthProbeResult(healthy=" + this.healthy + ", statusCode=" + this.statusCode + ", durationMillis=" + this.durationMillis + ")";
    }
}
