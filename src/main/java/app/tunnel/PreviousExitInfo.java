/*
 * Value object recording a kind of previous exit and an optional detail text; equals, hashCode and
 * toString all use both fields, with a null detail equal only to another null and adding 0 to the
 * hash.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class PreviousExitInfo {
    public final ExitKind kind;
    public final String detail;

    public PreviousExitInfo(ExitKind kind, String detail) {
        this.kind = kind;
        this.detail = detail;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof PreviousExitInfo)) {
            return false;
        } else {
            PreviousExitInfo that = (PreviousExitInfo) other;
            if (this.kind != that.kind) {
                return false;
            } else {
                return Intrinsics.areEqual(this.detail, that.detail);
            }
        }
    }

    @Override
    public final int hashCode() {
        // hashCode needs a non-null kind, since it calls kind.hashCode without a check.
        int result = this.kind.hashCode() * 31;
        String detail = this.detail;
        return result + (detail == null ? 0 : detail.hashCode());
    }

    @Override
    public final String toString() {
        return "PreviousExit(kind=" + this.kind + ", detail=" + this.detail + ")";
    }
}
