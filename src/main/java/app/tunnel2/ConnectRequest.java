/*
 * A connect request holding a Target. Equality, hashCode and toString use only the target, and
 * every instance passes the same constant 18 to the SocksRequest constructor.
 */
package app.tunnel2;

public final class ConnectRequest extends SocksRequest {
    public final Target target;

    public ConnectRequest(Target target) {
        super(18);
        this.target = target;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConnectRequest)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.target, ((ConnectRequest) other).target)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Throws NullPointerException if the target is null; equals accepts a null target through
        // areEqual.
        return this.target.hashCode();
    }

    public final String toString() {
        return "Connect(target=" + this.target + ")";
    }
}
