/*
 * Picks one of exactly two legs per request and tracks each leg's health in a VolatileCache:
 * cachedDouble holds the smoothed success rate, cachedValue the smoothed latency and cachedLong
 * the cooldown deadline on the clock. recordOutcome and recordResult fold results into those
 * averages and, through updateCooldown, bench a leg whose success rate drops below 0.4. selectLeg
 * filters out excluded and cooling legs before applying the strategy, holding the same lock as
 * both record methods; computeDistribution reports each leg's traffic share.
 */
package app.tunnel;

import com.braroro.app.data.model.LoadBalanceStrategy;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LoadBalancer {
    public final LoadBalanceStrategy strategy;
    public final double unhealthyThreshold;
    public final Object lock;
    /**
     * Last id returned by the round-robin branch; null until then, and not updated when only one
     * candidate remains.
     */
    public String lastRoundRobinLeg;
    /**
     * Leg id to VolatileCache, in the order of the constructor list; FAILOVER treats the first
     * entry as preferred. Its key set never changes after construction.
     */
    public final LinkedHashMap legs;
    public final Random random;
    public final Function0 clock;
    /**
     * Weight of each new latency sample in the average (0.3); successSmoothing does the same for
     * success at 0.2.
     */
    public final double latencySmoothing;
    public final double successSmoothing;
    public final long cooldownMillis;

    public LoadBalancer(ArrayList legIds, LoadBalanceStrategy strategy) {
        Random.Default randomSource = Random.Default;
        ClockFunction clockFunction = ClockFunction.INSTANCE;
        Intrinsics.checkNotNullParameter(strategy, "strategy");
        this.latencySmoothing = 0.3d;
        this.successSmoothing = 0.2d;
        this.unhealthyThreshold = 0.4d;
        this.cooldownMillis = 15000L;
        this.random = randomSource;
        this.clock = clockFunction;
        this.strategy = strategy;
        if (legIds.size() != 2) {
            throw new IllegalArgumentException("Load Balance requires exactly 2 legs.");
        }
        // Duplicates would collapse into one map key, so a list of the same id twice passes the
        // size check but fails here.
        if (CollectionsKt.toSet(legIds).size() != legIds.size()) {
            throw new IllegalArgumentException("Leg ids must be unique.");
        }
        this.lock = new Object();
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(legIds, 10));
        LinkedHashMap linkedHashMap = new LinkedHashMap(capacity < 16 ? 16 : capacity);
        for (Object next : legIds) {
            VolatileCache volatileCache = new VolatileCache();
            volatileCache.cachedDouble = 1.0d;
            linkedHashMap.put(next, volatileCache);
        }
        this.legs = linkedHashMap;
    }

    /**
     * Scores a leg as success rate per millisecond of latency; higher is better. No latency counts
     * as 150 and any latency is floored at 20, so one very fast sample cannot dominate. Examples:
     * rate 0.8 at 40 gives 0.02; rate 1.0 with no latency gives about 0.0067; a latency of 5 is
     * scored as 20.
     */
    public static double legWeight(VolatileCache volatileCache) {
        Double d = volatileCache.cachedValue;
        double latency = d != null ? ((Double) d).doubleValue() : 150.0d;
        if (latency < 20.0d) {
            latency = 20.0d;
        }
        double successRate = volatileCache.cachedDouble;
        if (successRate < 0.0d) {
            successRate = 0.0d;
        }
        return successRate / latency;
    }

    /**
     * Returns each leg's traffic share under the current strategy, keyed in legs order; the shares
     * add up to 1 apart from rounding.
     */
    public final LinkedHashMap computeDistribution(long now) {
        // WEIGHTED splits in proportion to legWeight and ignores cooldowns and now entirely.
        // Example: weights 0.02 and about 0.0067 give shares 0.75 and 0.25.
        if (this.strategy == LoadBalanceStrategy.WEIGHTED) {
            LinkedHashMap linkedHashMap = this.legs;
            LinkedHashMap linkedHashMap2 = new LinkedHashMap(MapsKt.mapCapacity(linkedHashMap.size()));
            Iterator it = ((Map) linkedHashMap).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                linkedHashMap2.put(entry.getKey(), Double.valueOf(legWeight((VolatileCache) entry.getValue())));
            }
            double total = 0.0d;
            for (Object value : linkedHashMap2.values()) {
                total += ((Number) value).doubleValue();
            }
            Double dZ = total;
            // A zero or NaN total fails this test, and each leg then gets an equal 1/size share.
            if (!(total > 0.0d)) {
                dZ = null;
            }
            LinkedHashMap linkedHashMap3 = this.legs;
            LinkedHashMap linkedHashMap4 = new LinkedHashMap(MapsKt.mapCapacity(linkedHashMap3.size()));
            Iterator it2 = ((Map) linkedHashMap3).entrySet().iterator();
            while (it2.hasNext()) {
                Map.Entry entry2 = (Map.Entry) it2.next();
                Object key = entry2.getKey();
                Double d2 = (Double) linkedHashMap2.get((String) entry2.getKey());
                linkedHashMap4.put(key, Double.valueOf(dZ != null ? (d2 != null ? d2.doubleValue() : 0.0d) / dZ.doubleValue() : 1.0d / this.legs.size()));
            }
            return linkedHashMap4;
        }
        LinkedHashMap linkedHashMap5 = this.legs;
        LinkedHashMap linkedHashMap6 = new LinkedHashMap();
        for (Map.Entry entry3 : (Set<Map.Entry>) linkedHashMap5.entrySet()) {
            // A leg is available once its cooldown deadline is at or before now; if every leg is
            // cooling, all legs count as available.
            if (((VolatileCache) entry3.getValue()).cachedLong <= now) {
                linkedHashMap6.put(entry3.getKey(), entry3.getValue());
            }
        }
        if (linkedHashMap6.isEmpty()) {
            linkedHashMap6 = this.legs;
        }
        switch (this.strategy) {
            case FASTEST:
            case FAILOVER:
                // The single leg selectFastest would pick gets 1.0, the other 0.0.
                String strSelectFastest = selectFastest(linkedHashMap6);
                LinkedHashMap linkedHashMap7 = this.legs;
                LinkedHashMap linkedHashMap8 = new LinkedHashMap(MapsKt.mapCapacity(linkedHashMap7.size()));
                Iterator it3 = ((Map) linkedHashMap7).entrySet().iterator();
                while (it3.hasNext()) {
                    Map.Entry entry4 = (Map.Entry) it3.next();
                    linkedHashMap8.put(entry4.getKey(), Double.valueOf(Intrinsics.areEqual((String) entry4.getKey(), strSelectFastest) ? 1.0d : 0.0d));
                }
                return linkedHashMap8;
            default:
                // ROUND_ROBIN and LEAST_CONNECTIONS split evenly over available legs; with one leg
                // cooling the shares are 1.0 and 0.0.
                LinkedHashMap linkedHashMap9 = this.legs;
                LinkedHashMap linkedHashMap10 = new LinkedHashMap(MapsKt.mapCapacity(linkedHashMap9.size()));
                Iterator it4 = ((Map) linkedHashMap9).entrySet().iterator();
                while (it4.hasNext()) {
                    Map.Entry entry5 = (Map.Entry) it4.next();
                    linkedHashMap10.put(entry5.getKey(), Double.valueOf(((Map) linkedHashMap6).containsKey((String) entry5.getKey()) ? 1.0d / ((Map) linkedHashMap6).size() : 0.0d));
                }
                return linkedHashMap10;
        }
    }

    /**
     * Excluded ids are dropped first, then cooling legs unless that empties the set; if exclusion
     * alone empties it, all legs come back, so exclusion is a preference rather than a rule. The
     * clock is read once, so every leg is judged at the same instant.
     */
    public final String selectLeg(Set<String> excluding, Function1 sortKey) {
        String strL0;
        Intrinsics.checkNotNullParameter(excluding, "excluding");
        synchronized (this.lock) {
            long jLongValue = ((Number) this.clock.invoke()).longValue();
            LinkedHashMap linkedHashMap = this.legs;
            LinkedHashMap linkedHashMap2 = new LinkedHashMap();
            for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
                if (!excluding.contains((String) entry.getKey())) {
                    linkedHashMap2.put(entry.getKey(), entry.getValue());
                }
            }
            LinkedHashMap linkedHashMap3 = new LinkedHashMap();
            for (Map.Entry entry2 : (Set<Map.Entry>) linkedHashMap2.entrySet()) {
                if (((VolatileCache) entry2.getValue()).cachedLong <= jLongValue) {
                    linkedHashMap3.put(entry2.getKey(), entry2.getValue());
                }
            }
            if (!linkedHashMap3.isEmpty()) {
                linkedHashMap2 = linkedHashMap3;
            }
            if (linkedHashMap2.isEmpty()) {
                linkedHashMap2 = this.legs;
            }
            if (linkedHashMap2.size() == 1) {
                strL0 = (String) CollectionsKt.first(linkedHashMap2.keySet());
            } else {
                switch (this.strategy) {
                    case FASTEST:
                    case FAILOVER:
                        strL0 = selectFastest(linkedHashMap2);
                        break;
                    case ROUND_ROBIN:
                        List listV0 = CollectionsKt.toList(linkedHashMap2.keySet());
                        // Example with [a, b]: after a, (0+1) mod 2 = 1 picks b; after b, (1+1)
                        // mod 2 = 0 picks a.
                        int iIndexOf = listV0.indexOf(this.lastRoundRobinLeg);
                        // The leg after the last one used, wrapping around; an unknown last leg starts at the first.
                        String str = (String) listV0.get(Math.floorMod(iIndexOf + 1, listV0.size()));
                        this.lastRoundRobinLeg = str;
                        strL0 = str;
                        break;
                    case LEAST_CONNECTIONS:
                        Set setKeySet = linkedHashMap2.keySet();
                        // LegComparator asks a comparator built from the caller's sortKey first
                        // and breaks its ties toward the higher legWeight.
                        SortKeyComparator sortKeyComparator = new SortKeyComparator(2, sortKey);
                        String str2 = (String) CollectionsKt.minWithOrNull(setKeySet, new LegComparator(sortKeyComparator, this, linkedHashMap2));
                        if (str2 == null) {
                            str2 = (String) CollectionsKt.first(linkedHashMap2.keySet());
                        }
                        strL0 = str2;
                        break;
                    case WEIGHTED:
                        strL0 = selectWeighted(linkedHashMap2);
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
            }
        }
        return strL0;
    }

    /**
     * Roulette pick: a uniform draw in [0, total) is reduced by each weight in order, and the leg
     * that takes it to zero or below wins. Example: weights 0.02 and 0.01 give total 0.03; a draw
     * of 0.015 lands on the first leg, 0.025 on the second, so the odds are two to one.
     */
    public final String selectWeighted(LinkedHashMap candidates) {
        LinkedHashMap linkedHashMap = new LinkedHashMap(MapsKt.mapCapacity(candidates.size()));
        Iterator it = ((Map) candidates).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            linkedHashMap.put(entry.getKey(), Double.valueOf(legWeight((VolatileCache) entry.getValue())));
        }
        double dA0 = 0.0d;
        for (Object value : linkedHashMap.values()) {
            dA0 += ((Number) value).doubleValue();
        }
        if (dA0 <= 0.0d) {
            // No usable weights: take the leg with the highest success rate.
            Iterator it2 = candidates.entrySet().iterator();
            Map.Entry best = null;
            if (it2.hasNext()) {
                best = (Map.Entry) it2.next();
                double bestRate = ((VolatileCache) best.getValue()).cachedDouble;
                while (it2.hasNext()) {
                    Map.Entry next = (Map.Entry) it2.next();
                    double rate = ((VolatileCache) next.getValue()).cachedDouble;
                    // Strict comparison keeps the earlier leg on ties, so with equal rates the
                    // first leg in legs order wins.
                    if (Double.compare(bestRate, rate) < 0) {
                        best = next;
                        bestRate = rate;
                    }
                }
            }
            String str = best != null ? (String) best.getKey() : null;
            return str == null ? (String) CollectionsKt.first(candidates.keySet()) : str;
        }
        double dNextDouble = this.random.nextDouble() * dA0;
        for (Map.Entry entry2 : (Set<Map.Entry>) linkedHashMap.entrySet()) {
            String str2 = (String) entry2.getKey();
            double dDoubleValue = ((Number) entry2.getValue()).doubleValue();
            dNextDouble -= dDoubleValue;
            if (dNextDouble <= 0.0d) {
                return str2;
            }
        }
        // Reached when rounding or a NaN weight leaves the remainder above zero after every leg;
        // the last leg then wins.
        return (String) CollectionsKt.last(linkedHashMap.keySet());
    }

    /**
     * FAILOVER always takes the first candidate in legs order, so the first leg serves until it is
     * excluded or cooling. FASTEST takes the minimum entry under the comparator built here,
     * falling back to the first key if the set is empty.
     */
    public final String selectFastest(LinkedHashMap candidates) {
        if (this.strategy == LoadBalanceStrategy.FAILOVER) {
            return (String) CollectionsKt.first(candidates.keySet());
        }
        Map.Entry entry = (Map.Entry) CollectionsKt.minWithOrNull(candidates.entrySet(), new SortKeyComparator(3, new SortOrderComparator(1)));
        String str = entry != null ? (String) entry.getKey() : null;
        return str == null ? (String) CollectionsKt.first(candidates.keySet()) : str;
    }

    /**
     * Folds one success or failure into the leg's success average, leaving latency untouched;
     * unknown ids are ignored. The average moves 20% toward 1 or 0: from 1.0, failures give 0.8,
     * 0.64, 0.512, 0.4096 and then 0.32768, so the fifth straight failure drops below 0.4 and
     * starts a cooldown.
     */
    public final void recordOutcome(String legId, boolean success) {
        Intrinsics.checkNotNullParameter(legId, "legId");
        VolatileCache volatileCache = (VolatileCache) this.legs.get(legId);
        if (volatileCache == null) {
            return;
        }
        synchronized (this.lock) {
            volatileCache.cachedDouble = (volatileCache.cachedDouble * (1 - this.successSmoothing)) + ((success ? 1.0d : 0.0d) * this.successSmoothing);
            updateCooldown(volatileCache);
        }
    }

    /**
     * Like recordOutcome, but a success that carries a latency also updates the latency average:
     * the first sample is taken as is, later ones weigh 0.3. Example: 100 then 200 gives 0.3*200 +
     * 0.7*100 = 130. Failures never change latency.
     */
    public final void recordResult(String legId, boolean success, Long latencyMillis) {
        VolatileCache volatileCache = (VolatileCache) this.legs.get(legId);
        if (volatileCache == null) {
            return;
        }
        synchronized (this.lock) {
            volatileCache.cachedDouble = (volatileCache.cachedDouble * (1 - this.successSmoothing)) + ((success ? 1.0d : 0.0d) * this.successSmoothing);
            if (success && latencyMillis != null) {
                Double d = volatileCache.cachedValue;
                volatileCache.cachedValue = d != null ? Double.valueOf((this.latencySmoothing * latencyMillis.longValue()) + (d.doubleValue() * (1 - this.latencySmoothing))) : Double.valueOf(latencyMillis.longValue());
            }
            updateCooldown(volatileCache);
        }
    }

    /**
     * Must run under lock. A leg below the threshold gets a fresh deadline of now plus
     * cooldownMillis, pushed out again on each further low result; a leg at or above it keeps any
     * pending deadline until that passes, and only then is it reset to 0.
     */
    public final void updateCooldown(VolatileCache leg) {
        if (leg.cachedDouble < this.unhealthyThreshold) {
            leg.cachedLong = ((Number) this.clock.invoke()).longValue() + this.cooldownMillis;
        } else if (leg.cachedLong <= ((Number) this.clock.invoke()).longValue()) {
            leg.cachedLong = 0L;
        }
    }
}
