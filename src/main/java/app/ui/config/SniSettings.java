/*
 * Value holder for one required hostBugRaw string, with equality, hash and text form all based on
 * that string alone.
 */
package app.ui.config;

import app.diagnostics.AppUtilsKt;

public final class SniSettings {
    public final String hostBugRaw;

    public SniSettings(String hostBugRaw) {
        // Rejects null at construction, so hashCode can call hostBugRaw.hashCode() without a null
        // check.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(hostBugRaw, "hostBugRaw");
        this.hostBugRaw = hostBugRaw;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SniSettings)) {
            return false;
        }
        SniSettings sniSettings = (SniSettings) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.hostBugRaw, sniSettings.hostBugRaw)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.hostBugRaw.hashCode();
    }

    @Override
    public final String toString() {
        // Produces text such as SniSettings(hostBugRaw=example.com).
        return AppUtilsKt.concatThree("SniSettings(hostBugRaw=", this.hostBugRaw, ")");
    }
}
