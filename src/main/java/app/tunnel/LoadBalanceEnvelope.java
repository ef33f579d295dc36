/*
 * Holds the JSON shape of an exported load-balance profile: format tag, version, name, strategy
 * and two entry strings. The four-argument constructor is used when exporting and fixes format and
 * version to the values parse accepts. The mask constructor is used when decoding and enforces the
 * required fields.
 */
package app.tunnel;

import app.diagnostics.AppUtilsKt;

public final class LoadBalanceEnvelope {
    public static final EnvelopeCompanion Companion = new EnvelopeCompanion();
    public final String format;
    public final int version;
    public final String name;
    public final String strategy;
    public final String primary;
    public final String secondary;

    public LoadBalanceEnvelope(int presentMask, String format, int version, String name, String strategy, String primary, String secondary) {
        // Every field except the strategy is required
        if (55 != (presentMask & 55)) {
            kotlinx.serialization.internal.PluginExceptionsKt.throwMissingFieldException(presentMask, 55, EnvelopeSerializer.INSTANCE.getDescriptor());
            // throwMissingFieldException always throws; the throw null only tells the compiler
            // that this path does not fall through.
            throw null;
        }
        this.format = format;
        this.version = version;
        this.name = name;
        if ((presentMask & 8) == 0) {
            // An absent strategy becomes WEIGHTED, the same fallback parse uses for unknown names.
            this.strategy = "WEIGHTED";
        } else {
            this.strategy = strategy;
        }
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof LoadBalanceEnvelope) {
                LoadBalanceEnvelope loadBalanceEnvelope = (LoadBalanceEnvelope) obj;
                if (kotlin.jvm.internal.Intrinsics.areEqual(this.format, loadBalanceEnvelope.format) && this.version == loadBalanceEnvelope.version && kotlin.jvm.internal.Intrinsics.areEqual(this.name, loadBalanceEnvelope.name) && kotlin.jvm.internal.Intrinsics.areEqual(this.strategy, loadBalanceEnvelope.strategy) && kotlin.jvm.internal.Intrinsics.areEqual(this.primary, loadBalanceEnvelope.primary) && kotlin.jvm.internal.Intrinsics.areEqual(this.secondary, loadBalanceEnvelope.secondary)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Chains all six fields with multiplier 31 in declaration order, matching equals.
        return this.secondary.hashCode() + AppUtilsKt.hashScaled(this.primary, AppUtilsKt.hashScaled(this.strategy, AppUtilsKt.hashScaled(this.name, AppUtilsKt.hashWithInt(this.version, this.format.hashCode() * 31, 31), 31), 31), 31);
    }

    @Override
    public final String toString() {
        return "Envelope(format=" + this.format + ", version=" + this.version + ", name=" + this.name + ", strategy=" + this.strategy + ", primary=" + this.primary + ", secondary=" + this.secondary + ")";
    }

    /**
     * Export constructor; format and version are fixed so that parse's format and version checks
     * accept the result.
     */
    public LoadBalanceEnvelope(String name, String strategy, String primary, String secondary) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(strategy, "strategy");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(primary, "primary");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(secondary, "secondary");
        this.format = "1ftunnel-load-balance";
        this.version = 1;
        this.name = name;
        this.strategy = strategy;
        this.primary = primary;
        this.secondary = secondary;
    }
}
