package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable health snapshot for one leg: an optional smoothed latency, a smoothed success rate, an
 * optional exclusion deadline and a weight, with value equality over all five fields. Only legId
 * is checked for null; the two boxed fields may be null.
 */
public final class LegHealth {
    public final String legId;
    /**
     * Null is allowed and treated as its own value by equals and hashCode.
     */
    public final Double latencyMillisEwma;
    public final double successRateEwma;
    public final Long excludedUntilMillis;
    public final double weight;

    public LegHealth(String legId, Double latencyMillisEwma, double successRateEwma, Long excludedUntilMillis, double weight) {
        Intrinsics.checkNotNullParameter(legId, "legId");
        this.legId = legId;
        this.latencyMillisEwma = latencyMillisEwma;
        this.successRateEwma = successRateEwma;
        this.excludedUntilMillis = excludedUntilMillis;
        this.weight = weight;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LegHealth)) {
            return false;
        }
        LegHealth other = (LegHealth) o;
        if (!Intrinsics.areEqual(legId, other.legId)) {
            return false;
        }
        if (!Intrinsics.areEqual(latencyMillisEwma, other.latencyMillisEwma)) {
            return false;
        }
        // Double.compare rather than ==, so NaN equals NaN and 0.0 differs from -0.0, keeping
        // equals consistent with Double.hashCode.
        if (Double.compare(successRateEwma, other.successRateEwma) != 0) {
            return false;
        }
        if (!Intrinsics.areEqual(excludedUntilMillis, other.excludedUntilMillis)) {
            return false;
        }
        return Double.compare(weight, other.weight) == 0;
    }

    @Override
    public final int hashCode() {
        int result = legId.hashCode() * 31;
        // Null boxed fields hash as 0, matching areEqual treating two nulls as equal.
        result = (result + (latencyMillisEwma == null ? 0 : latencyMillisEwma.hashCode())) * 31;
        result = (Double.hashCode(successRateEwma) + result) * 31;
        result = (result + (excludedUntilMillis != null ? excludedUntilMillis.hashCode() : 0)) * 31;
        return Double.hashCode(weight) + result;
    }

    @Override
    public final String toString() {
        return "LegHealth(legId=" + legId + ", latencyMillisEwma=" + latencyMillisEwma + ", successRateEwma="
                + successRateEwma + ", excludedUntilMillis=" + excludedUntilMillis + ", weight=" + weight + ")";
    }
}
