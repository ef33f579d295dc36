/*
 * Wraps one LoadBalanceGroup as a value whose equality, hash code and text form all defer to that
 * group, so two wrappers of equal groups are interchangeable as keys.
 */
package app.service.coroutine;

import com.braroro.app.data.model.LoadBalanceGroup;

import kotlin.jvm.internal.Intrinsics;

public final class LoadBalanceConnection {
    public final LoadBalanceGroup group;

    public LoadBalanceConnection(LoadBalanceGroup group) {
        this.group = group;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LoadBalanceConnection)) {
            return false;
        }
        return Intrinsics.areEqual(this.group, ((LoadBalanceConnection) other).group);
    }

    @Override
    public final int hashCode() {
        // Calls group.hashCode() directly, so hashing needs a non-null group.
        return this.group.hashCode();
    }

    @Override
    public final String toString() {
        return "LoadBalanceConnection(group=" + this.group + ")";
    }
}
