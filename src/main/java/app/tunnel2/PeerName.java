/*
 * PinSource kind that identifies a peer by name. Equality and hash depend only on that name, and
 * hashCode requires it to be non-null.
 */
package app.tunnel2;

public final class PeerName extends PinSource {
    public final String name;

    public PeerName(String name) {
        this.name = name;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PeerName)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(name, ((PeerName) obj).name);
    }

    @Override
    public final int hashCode() {
        return name.hashCode();
    }

    @Override
    public final String toString() {
        return "PeerName(name=" + name + ")";
    }
}
