/*
 * A ProbeOutcome holding one duration in milliseconds; equality, hash and text follow that field
 * alone, and equals requires a Reply, so a NoReply with the same duration is never equal.
 */
package app.tunnel;

public final class Reply implements ProbeOutcome {
    public final long durationMillis;

    public Reply(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Reply)) {
            return false;
        }
        Reply other = (Reply) o;
        return durationMillis == other.durationMillis;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(durationMillis);
    }

    @Override
    public final String toString() {
        return "Reply(durationMillis=" + durationMillis + ")";
    }
}
