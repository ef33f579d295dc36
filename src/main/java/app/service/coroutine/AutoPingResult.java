/*
 * Immutable outcome of one automatic ping: whether it was healthy, a label, the method name, the
 * elapsed duration and an unsupported flag. Equality, hash code and text form all cover the same
 * five fields, so two results built from identical values compare equal and hash alike.
 */
package app.service.coroutine;

import app.diagnostics.AppUtilsKt;
import kotlin.jvm.internal.Intrinsics;

public final class AutoPingResult {
    public final boolean healthy;
    public final String label;
    public final String method;
    public final long durationMillis;
    public final boolean unsupported;

    /**
     * label and method must be non-null; checkNotNullParameter throws before any field is set if
     * either is null.
     */
    public AutoPingResult(boolean healthy, String label, String method, long durationMillis, boolean unsupported) {
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(method, "method");
        this.healthy = healthy;
        this.label = label;
        this.method = method;
        this.durationMillis = durationMillis;
        this.unsupported = unsupported;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AutoPingResult)) {
            return false;
        }
        AutoPingResult autoPingResult = (AutoPingResult) other;
        if (this.healthy != autoPingResult.healthy) {
            return false;
        }
        // Strings are compared by value, not identity, so equal labels built separately still
        // match.
        if (!Intrinsics.areEqual(this.label, autoPingResult.label)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.method, autoPingResult.method)) {
            return false;
        }
        if (this.durationMillis != autoPingResult.durationMillis) {
            return false;
        }
        return this.unsupported == autoPingResult.unsupported;
    }

    @Override
    public final int hashCode() {
        // Folds healthy, then label, then method into one int through AppUtilsKt.hashScaled, with
        // 31 as the multiplier at each step.
        int hashScaled = AppUtilsKt.hashScaled(this.method, AppUtilsKt.hashScaled(this.label, Boolean.hashCode(this.healthy) * 31, 31), 31);
        long j = this.durationMillis;
        // The long is reduced to an int by XOR-ing its high and low 32 bits, the same as
        // Long.hashCode; e.g. durationMillis 5 contributes 5. The unsupported flag's hash is added
        // last.
        return Boolean.hashCode(this.unsupported) + ((((int) (j ^ (j >>> 32))) + hashScaled) * 31);
    }

    @Override
    public final String toString() {
        return "AutoPingResult(healthy=" + this.healthy + ", label=" + this.label + ", method=" + this.method + ", durationMillis=" + this.durationMillis + ", unsupported=" + this.unsupported + ")";
    }
}
