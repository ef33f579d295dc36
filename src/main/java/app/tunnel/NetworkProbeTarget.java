/*
 * Immutable value naming a host, an optional port and a label for a network probe. Equality and
 * hashing cover all three fields, and only the port may be null.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkProbeTarget {
    public final String host;
    public final String label;
    public final Integer port;

    /**
     * A null host or label makes the Kotlin parameter check throw before any field is assigned, so
     * those two fields are never null.
     */
    public NetworkProbeTarget(String str, Integer num, String str2) {
        Intrinsics.checkNotNullParameter(str, "host");
        Intrinsics.checkNotNullParameter(str2, "label");
        this.host = str;
        this.port = num;
        this.label = str2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NetworkProbeTarget)) {
            return false;
        }
        NetworkProbeTarget networkProbeTarget = (NetworkProbeTarget) obj;
        if (!Intrinsics.areEqual(this.host, networkProbeTarget.host)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.port, networkProbeTarget.port)) {
            return false;
        }
        return Intrinsics.areEqual(this.label, networkProbeTarget.label);
    }

    @Override
    public final int hashCode() {
        // Host and label are hashed directly because the constructor rejects null for both; a null
        // port contributes 0.
        int hashCode = this.host.hashCode() * 31;
        Integer num = this.port;
        return ((hashCode + (num == null ? 0 : num.hashCode())) * 31) + this.label.hashCode();
    }

    @Override
    public final String toString() {
        return "NetworkProbeTarget(host=" + this.host + ", port=" + this.port + ", label=" + this.label + ")";
    }
}
