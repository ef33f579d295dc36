/*
 * Orders leg ids for LoadBalancer's least-connections pick: tieBreaker decides first, and on a tie
 * the leg with the higher LoadBalancer.legWeight comes first.
 */
package app.tunnel;

import kotlin.collections.MapsKt;
import kotlin.comparisons.ComparisonsKt;
import java.util.Comparator;
import java.util.LinkedHashMap;

public final class LegComparator implements Comparator {
    public final SortKeyComparator tieBreaker;
    public final LoadBalancer balancer;
    /**
     * Maps leg id to its VolatileCache; every id compared must be a key, or MapsKt.getValue throws
     * NoSuchElementException.
     */
    public final LinkedHashMap legs;

    public LegComparator(SortKeyComparator sortKeyComparator, LoadBalancer loadBalancer, LinkedHashMap linkedHashMap) {
        this.tieBreaker = sortKeyComparator;
        this.balancer = loadBalancer;
        this.legs = linkedHashMap;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        int compare = this.tieBreaker.compare(o1, o2);
        if (compare != 0) {
            return compare;
        }
        // Equal keys: compare by leg weight, with the arguments swapped.
        VolatileCache second = (VolatileCache) MapsKt.getValue(legs, (String) o2);
        // Example: o1 weight 0.02 and o2 weight 0.01 give a negative result, so o1 counts as
        // smaller and wins a minimum search.
        return ComparisonsKt.compareValues(LoadBalancer.legWeight(second), LoadBalancer.legWeight((VolatileCache) MapsKt.getValue(legs, (String) o1)));
    }
}
