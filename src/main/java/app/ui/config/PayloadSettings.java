/*
 * Holds an optional payload and a required raw proxy string, with equality and hashing over both
 * fields.
 */
package app.ui.config;

public final class PayloadSettings {
    public final String payload;
    public final String proxyRaw;

    public PayloadSettings(String payload, String proxyRaw) {
        // Only proxyRaw is checked. Payload may be null, and both equals and hashCode allow for
        // that.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(proxyRaw, "proxyRaw");
        this.payload = payload;
        this.proxyRaw = proxyRaw;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PayloadSettings)) {
            return false;
        }
        PayloadSettings payloadSettings = (PayloadSettings) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.payload, payloadSettings.payload)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.proxyRaw, payloadSettings.proxyRaw);
    }

    @Override
    public final int hashCode() {
        // The proxy's hash plus 31 times the payload's (0 when null). For example, "a" and "b"
        // give 98 + 97*31 = 3105.
        return this.proxyRaw.hashCode() + ((this.payload == null ? 0 : this.payload.hashCode()) * 31);
    }

    @Override
    public final String toString() {
        return "PayloadSettings(payload=" + this.payload + ", proxyRaw=" + this.proxyRaw + ")";
    }
}
