/*
 * Immutable snapshot of four gateway figures, device and connection counts plus uploaded and
 * downloaded byte totals, with value equality over all four fields.
 */
package app.tunnel;

/** Connection and byte counters for LAN clients using the gateway. */
public final class LanGatewayMetrics {
    public final int activeDevices;
    public final int activeConnections;
    public final long uploadBytes;
    public final long downloadBytes;

    /**
     * Values are stored as given; no range check rejects negative counts.
     */
    public LanGatewayMetrics(int activeDevices, int activeConnections, long uploadBytes, long downloadBytes) {
        this.activeDevices = activeDevices;
        this.activeConnections = activeConnections;
        this.uploadBytes = uploadBytes;
        this.downloadBytes = downloadBytes;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LanGatewayMetrics)) return false;
        LanGatewayMetrics that = (LanGatewayMetrics) other;
        if (this.activeDevices != that.activeDevices) return false;
        if (this.activeConnections != that.activeConnections) return false;
        if (this.uploadBytes != that.uploadBytes) return false;
        if (this.downloadBytes != that.downloadBytes) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return (((((Integer.hashCode(this.activeDevices) * 31) + Integer.hashCode(this.activeConnections)) * 31) + Long.hashCode(this.uploadBytes)) * 31) + Long.hashCode(this.downloadBytes);
    }

    @Override
    public String toString() {
        return "LanGatewayMetrics(activeDevices=" + this.activeDevices + ", activeConnections=" + this.activeConnections + ", uploadBytes=" + this.uploadBytes + ", downloadBytes=" + this.downloadBytes + ")";
    }
}
