/*
 * Immutable value grouping a name, a load-balance strategy and two entry strings; the constructor
 * rejects null for any of the four, and equals, hashCode and toString cover all of them.
 */
package app.tunnel;

import com.braroro.app.data.model.LoadBalanceStrategy;
import kotlin.jvm.internal.Intrinsics;

public final class LegBundle {
    public final String name;
    public final LoadBalanceStrategy strategy;
    public final String primaryEntry;
    public final String secondaryEntry;

    /**
     * Each check throws before any field is set, so a constructed bundle never holds null.
     */
    public LegBundle(String name, LoadBalanceStrategy strategy, String primaryEntry, String secondaryEntry) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(strategy, "strategy");
        Intrinsics.checkNotNullParameter(primaryEntry, "primaryEntry");
        Intrinsics.checkNotNullParameter(secondaryEntry, "secondaryEntry");
        this.name = name;
        this.strategy = strategy;
        this.primaryEntry = primaryEntry;
        this.secondaryEntry = secondaryEntry;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LegBundle)) {
            return false;
        }
        LegBundle other = (LegBundle) o;
        if (!Intrinsics.areEqual(name, other.name)) {
            return false;
        }
        // Strategy is an enum, so identity comparison is enough here.
        if (strategy != other.strategy) {
            return false;
        }
        if (!Intrinsics.areEqual(primaryEntry, other.primaryEntry)) {
            return false;
        }
        return Intrinsics.areEqual(secondaryEntry, other.secondaryEntry);
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier fold in field order; equal bundles give equal hashes because the
        // same four fields drive equals.
        int result = name.hashCode() * 31;
        result = (strategy.hashCode() + result) * 31;
        result = (primaryEntry.hashCode() + result) * 31;
        return secondaryEntry.hashCode() + result;
    }

    @Override
    public final String toString() {
        // The text is labelled Bundle, not LegBundle, so searches of logged output should use that
        // prefix.
        return "Bundle(name=" + name + ", strategy=" + strategy + ", primaryEntry=" + primaryEntry
                + ", secondaryEntry=" + secondaryEntry + ")";
    }
}
