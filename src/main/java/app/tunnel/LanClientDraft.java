/*
 * Holds a host and port string for a LAN client form, defaulting to an empty host and port 8788
 * wherever a value is absent.
 */
package app.tunnel;

public final class LanClientDraft {
    public static final LanClientDraftCompanion Companion = new LanClientDraftCompanion();
    public final String host;
    public final String port;

    /**
     * Used by the serializer: bit 1 of presentMask marks host as decoded and bit 2 marks port; a
     * clear bit replaces the argument with its default, so a mask of 1 keeps the host and sets
     * port to 8788.
     */
    public LanClientDraft(int presentMask, String host, String port) {
        this.host = (presentMask & 1) == 0 ? "" : host;
        if ((presentMask & 2) == 0) {
            this.port = "8788";
        } else {
            this.port = port;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof LanClientDraft) {
                LanClientDraft lanClientDraft = (LanClientDraft) obj;
                if (kotlin.jvm.internal.Intrinsics.areEqual(this.host, lanClientDraft.host) && kotlin.jvm.internal.Intrinsics.areEqual(this.port, lanClientDraft.port)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines host then port with multiplier 31, consistent with equals.
        return this.port.hashCode() + (this.host.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "LanClientDraft(host=" + this.host + ", port=" + this.port + ")";
    }

    public LanClientDraft(String host, String port) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(host, "host");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(port, "port");
        this.host = host;
        this.port = port;
    }

    public LanClientDraft() {
        this("", "8788");
    }
}
