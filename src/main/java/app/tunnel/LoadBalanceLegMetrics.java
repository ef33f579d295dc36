/*
 * Immutable value holding one leg's active connection count and its upload and download byte
 * totals, with value equality over all three fields.
 */
package app.tunnel;

public final class LoadBalanceLegMetrics {
    public final int activeConnections;
    public final long downloadBytes;
    public final long uploadBytes;

    /**
     * Arguments come in the order connections, upload, download, which differs from the field
     * declaration order, so positional callers have to follow the constructor.
     */
    public LoadBalanceLegMetrics(int activeConnections, long uploadBytes, long downloadBytes) {
        this.activeConnections = activeConnections;
        this.uploadBytes = uploadBytes;
        this.downloadBytes = downloadBytes;
    }

    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof LoadBalanceLegMetrics)) {
            return false;
        }
        LoadBalanceLegMetrics loadBalanceLegMetrics = (LoadBalanceLegMetrics) object;
        if (this.activeConnections != loadBalanceLegMetrics.activeConnections) {
            return false;
        }
        if (this.uploadBytes != loadBalanceLegMetrics.uploadBytes) {
            return false;
        }
        return this.downloadBytes == loadBalanceLegMetrics.downloadBytes;
    }

    /**
     * Combines the fields with the usual multiplier of 31, in the order connections, upload,
     * download. For 2 connections and zero bytes, the result is 2*31*31 = 1922.
     */
    public final int hashCode() {
        int hashCode = Integer.hashCode(this.activeConnections) * 31;
        int uploadHash = (Long.hashCode(this.uploadBytes) + hashCode) * 31;
        return Long.hashCode(this.downloadBytes) + uploadHash;
    }

    public final String toString() {
        return "LoadBalanceLegMetrics(activeConnections=" + this.activeConnections + ", uploadBytes=" + this.uploadBytes
                + ", downloadBytes=" + this.downloadBytes + ")";
    }
}
