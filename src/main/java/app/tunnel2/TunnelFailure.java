/*
 * Failure outcome of a tunnel attempt, carrying a non-null technical message; two failures are
 * equal when their messages match.
 */
package app.tunnel2;

public final class TunnelFailure extends TunnelResult {
    public final String technicalMessage;

    public TunnelFailure(String technicalMessage) {
        // Throws at once on null, so equals, hashCode and toString can use the message without
        // checks.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(technicalMessage, "technicalMessage");
        this.technicalMessage = technicalMessage;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TunnelFailure)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(technicalMessage, ((TunnelFailure) obj).technicalMessage);
    }

    @Override
    public final int hashCode() {
        return technicalMessage.hashCode();
    }

    @Override
    public final String toString() {
        return "Failure(technicalMessage=" + technicalMessage + ")";
    }
}
