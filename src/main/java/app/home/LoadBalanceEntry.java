/*
 * Wraps one LoadBalanceGroup as a ConfigEntry, so a group can sit in the same list as single
 * configs. The id comes straight from the group, and the label is built from the group's name plus
 * a fixed suffix. Equality and hashing both defer to the wrapped group, so two entries match
 * exactly when their groups are equal, and the hash stays consistent with that.
 */
package app.home;

import app.diagnostics.AppUtilsKt;

import com.braroro.app.data.model.LoadBalanceGroup;

import kotlin.jvm.internal.Intrinsics;

public final class LoadBalanceEntry implements ConfigEntry {

    public final LoadBalanceGroup group;

    public LoadBalanceEntry(final LoadBalanceGroup group) {
        Intrinsics.checkNotNullParameter(group, "group");
        this.group = group;
    }

    @Override
    public final String getId() {
        return this.group.getId();
    }

    @Override
    public final String getLabel() {
        final String groupName = this.group.getName();
        final String opt = " (Load Balance)";
        return AppUtilsKt.concatStrings(groupName, opt);
    }

    @Override
    public final String toString() {
        return "LoadBalance(group=" + this.group + ")";
    }

    @Override
    public final int hashCode() {
        return this.group.hashCode();
    }

    @Override
    public final boolean equals(final Object other) {
        return this == other || (other instanceof LoadBalanceEntry && Intrinsics.areEqual(this.group, ((LoadBalanceEntry) other).group));
    }
}
