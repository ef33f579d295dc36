/*
 * Pairs two PinSource values, a check and a fallback. Equality compares both fields through
 * areEqual.
 */
package app.tunnel2;

public final class Resolution {
    public final PinSource check;
    public final PinSource fallback;

    public Resolution(PinSource pinSource, PinSource pinSource2) {
        this.check = pinSource;
        this.fallback = pinSource2;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Resolution)) {
            return false;
        }
        Resolution resolution = (Resolution) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.check, resolution.check)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.fallback, resolution.fallback);
    }

    public final int hashCode() {
        // Computed as check hash times 31 plus fallback hash. For example, 3 and 4 give 97. Either
        // field being null throws NullPointerException here, although equals would tolerate it.
        return this.fallback.hashCode() + (this.check.hashCode() * 31);
    }

    public final String toString() {
        return "Resolution(check=" + this.check + ", fallback=" + this.fallback + ")";
    }
}
