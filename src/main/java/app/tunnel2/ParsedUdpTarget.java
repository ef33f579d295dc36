/*
 * Pairs a UdpTarget with an int offset. Both fields take part in equality and hashing.
 */
package app.tunnel2;

public final class ParsedUdpTarget {
    public final UdpTarget target;
    public final int nextOffset;

    public ParsedUdpTarget(UdpTarget udpTarget, int nextOffset) {
        this.target = udpTarget;
        this.nextOffset = nextOffset;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ParsedUdpTarget)) {
            return false;
        }
        ParsedUdpTarget parsedUdpTarget = (ParsedUdpTarget) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.target, parsedUdpTarget.target)) {
            return false;
        }
        return this.nextOffset == parsedUdpTarget.nextOffset;
    }

    public final int hashCode() {
        // Uses the usual 31-multiplier combination; for example, a target hash of 2 and an offset
        // of 5 give 2 * 31 + 5 = 67. A null target throws here.
        return Integer.hashCode(this.nextOffset) + (this.target.hashCode() * 31);
    }

    public final String toString() {
        return "ParsedUdpTarget(target=" + this.target + ", nextOffset=" + this.nextOffset + ")";
    }
}
