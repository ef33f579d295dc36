/*
 * Gathers several comparators in one class, with kind choosing the rule and source supplying what
 * that rule needs: the active Network, a base comparator, a key selector or a toggle group. Most
 * kinds first defer to a base comparator and only break ties themselves, so a sort stays
 * deterministic when the base ordering treats two items as equal.
 */
package app.tunnel;

import android.net.Network;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import app.net.AddressComparator;

import java.net.InetAddress;
import java.util.Comparator;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SortKeyComparator implements Comparator {
    public final int kind;
    /**
     * Its type must match kind, since each branch casts it without checking.
     */
    public final Object source;

    public SortKeyComparator(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0:
                // Each network maps to 0 if it is the active one and to 1 otherwise; a null active
                // network makes every non-null key 1, so all compare equal.
                Network network = (Network) left;
                Network activeNetwork = (Network) this.source;
                // The active network sorts first
                return ComparisonsKt.compareValues(!Intrinsics.areEqual(network, activeNetwork) ? 1 : 0, !Intrinsics.areEqual((Network) right, activeNetwork) ? 1 : 0);
            case 1:
                int compare = ((SortOrderComparator) this.source).compare(left, right);
                // Ties from the base comparator fall back to natural string order, e.g. b before
                // c.
                return compare == 0 ? ComparisonsKt.compareValues((String) left, (String) right) : compare;
            case 2:
                String key = (String) left;
                Function1 selector = (Function1) this.source;
                // Items are ordered by the Comparable keys the selector returns; compareValues
                // places null keys first.
                return ComparisonsKt.compareValues((Comparable) selector.invoke(key), (Comparable) selector.invoke((String) right));
            case 3:
                int entryCompare = ((SortOrderComparator) this.source).compare(left, right);
                // Higher values first on a tie
                return entryCompare == 0 ? ComparisonsKt.compareValues(Double.valueOf(((VolatileCache) ((Map.Entry) right).getValue()).cachedDouble), Double.valueOf(((VolatileCache) ((Map.Entry) left).getValue()).cachedDouble)) : entryCompare;
            case 4:
                int networkCompare = ((SortOrderComparator) this.source).compare(left, right);
                // Ties fall back to the transport rank, lower rank first.
                return networkCompare == 0 ? ComparisonsKt.compareValues(Integer.valueOf(((PhysicalNetwork) left).transport.rank), Integer.valueOf(((PhysicalNetwork) right).transport.rank)) : networkCompare;
            case 5:
                MaterialButton button = (MaterialButton) left;
                MaterialButton otherButton = (MaterialButton) right;
                MaterialButtonToggleGroup toggleGroup = (MaterialButtonToggleGroup) this.source;
                // Order is checked state, then pressed state, then position in the group.
                // Boolean.compareTo puts false before true.
                int compareTo = Boolean.valueOf(button.isChecked()).compareTo(Boolean.valueOf(otherButton.isChecked()));
                if (compareTo == 0) {
                    compareTo = Boolean.valueOf(button.isPressed()).compareTo(Boolean.valueOf(otherButton.isPressed()));
                    if (compareTo == 0) {
                        // Buttons with equal checked and pressed states keep their order in the
                        // group, e.g. child 0 before child 2.
                        compareTo = Integer.valueOf(toggleGroup.indexOfChild(button)).compareTo(Integer.valueOf(toggleGroup.indexOfChild(otherButton)));
                    }
                }
                return compareTo;
            default:
                int addressCompare = ((AddressComparator) this.source).compare(left, right);
                if (addressCompare == 0) {
                    String hostAddress = ((InetAddress) left).getHostAddress();
                    if (hostAddress == null) {
                        // A missing host address compares as an empty string, which sorts before
                        // any address.
                        hostAddress = "";
                    }
                    String otherHostAddress = ((InetAddress) right).getHostAddress();
                    addressCompare = ComparisonsKt.compareValues(hostAddress, otherHostAddress != null ? otherHostAddress : "");
                }
                return addressCompare;
        }
    }
}
