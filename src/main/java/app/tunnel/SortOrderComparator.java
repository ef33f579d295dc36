/*
 * One comparator type whose order field selects among five orderings over different element types.
 * Callers must pass elements of the type their order expects, or the casts throw
 * ClassCastException.
 */
package app.tunnel;

import com.braroro.app.data.model.SessionHistoryEntry;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Comparator;
import kotlin.comparisons.ComparisonsKt;
import java.util.Map;

public final class SortOrderComparator implements Comparator {
    public final int order;

    public SortOrderComparator(int order) {
        this.order = order;
    }

    public final int compare(Object first, Object second) {
        switch (this.order) {
            case 0:
                // Order 0: strings ascending by LocalAddresses.privateRangeIndex.
                return ComparisonsKt.compareValues(Integer.valueOf(LocalAddresses.privateRangeIndex((String) first)), Integer.valueOf(LocalAddresses.privateRangeIndex((String) second)));
            case 1: {
                // Entries without a cached value sort last.
                Double d = Double.MAX_VALUE;
                Double d2 = ((VolatileCache) ((Map.Entry) first).getValue()).cachedValue;
                if (d2 == null) {
                    d2 = d;
                }
                Double d3 = ((VolatileCache) ((Map.Entry) second).getValue()).cachedValue;
                if (d3 != null) {
                    d = d3;
                }
                return ComparisonsKt.compareValues(d2, d);
            }
            case 2:
                // Order 2: the arguments are swapped, so a network with capability 16 sorts before
                // one without; false compares below true.
                return ComparisonsKt.compareValues(Boolean.valueOf(((PhysicalNetwork) second).capabilities.hasCapability(16)), Boolean.valueOf(((PhysicalNetwork) first).capabilities.hasCapability(16)));
            case 3:
                // Order 3: IPv4 addresses map to 0 and all others to 1, so IPv4 comes first.
                return ComparisonsKt.compareValues(Integer.valueOf(!(((InetAddress) first) instanceof Inet4Address) ? 1 : 0), Integer.valueOf(!(((InetAddress) second) instanceof Inet4Address) ? 1 : 0));
            default:
                // Any other order: SessionHistoryEntry by start time, newest first because the
                // arguments are swapped.
                return ComparisonsKt.compareValues(Long.valueOf(((SessionHistoryEntry) second).getStartedAtMillis()), Long.valueOf(((SessionHistoryEntry) first).getStartedAtMillis()));
        }
    }
}
