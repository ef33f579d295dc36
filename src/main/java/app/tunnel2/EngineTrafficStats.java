/*
 * Immutable pair of upload and download byte counters, with value equality over both fields.
 */
package app.tunnel2;

public final class EngineTrafficStats {
    public final long uploadBytes;
    public final long downloadBytes;

    public EngineTrafficStats(long uploadBytes, long downloadBytes) {
        this.uploadBytes = uploadBytes;
        this.downloadBytes = downloadBytes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EngineTrafficStats)) {
            return false;
        }
        EngineTrafficStats other = (EngineTrafficStats) obj;
        if (uploadBytes != other.uploadBytes) {
            return false;
        }
        return downloadBytes == other.downloadBytes;
    }

    @Override
    public final int hashCode() {
        // Uses the standard 31-multiplier combination: upload 1 and download 2 hash to 31 * 1 + 2
        // = 33, since Long.hashCode of a small non-negative value is the value itself.
        int uploadHash = Long.hashCode(uploadBytes) * 31;
        return Long.hashCode(downloadBytes) + uploadHash;
    }

    @Override
    public final String toString() {
        return "EngineTrafficStats(uploadBytes=" + uploadBytes + ", downloadBytes=" + downloadBytes + ")";
    }
}
