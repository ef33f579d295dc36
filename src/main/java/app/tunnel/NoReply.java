/*
 * A ProbeOutcome holding one duration in milliseconds; equality, hash and text all follow that
 * single field, and a NoReply never equals a Reply of the same duration because equals requires an
 * instance of NoReply.
 */
package app.tunnel;

public final class NoReply implements ProbeOutcome {
    public final long durationMillis;

    public NoReply(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NoReply)) {
            return false;
        }
        NoReply other = (NoReply) o;
        return durationMillis == other.durationMillis;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(durationMillis);
    }

    @Override
    public final String toString() {
        return "NoReply(durationMillis=" + durationMillis + ")";
    }
}
