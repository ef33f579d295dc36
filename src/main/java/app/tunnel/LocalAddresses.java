/*
 * Collects the device's IPv4 interface addresses into a sorted, duplicate-free list by running the
 * interface list through lazy sequence filters, a flat-map, a peer check and a mapping step, then
 * sorting with SortOrderComparator. privateRangeIndex ranks dotted address strings by
 * private-range prefix.
 */
package app.tunnel;

import kotlin.collections.CollectionsKt;
import app.diagnostics2.ConfigLambda;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;
import app.tunnel.ui.ProxyRequestHandler;
import app.ui.binding.ResultUtils;
import kotlin.Result;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class LocalAddresses {

    public static final LocalAddresses INSTANCE = new LocalAddresses();

    public final List localAddresses() {
        Object result;
        try {
            // Any throwable from the interface enumeration, including a SocketException, is caught
            // and wrapped as a Result failure instead of propagating.
            result = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (Throwable th) {
            result = ResultUtils.createFailure(th);
        }
        // On failure the pipeline starts from an empty list, so the method returns an empty list
        // rather than throwing.
        List interfaces = (List) (result instanceof Result.Failure ? CollectionsKt.emptyList() : result);
        Intrinsics.checkNotNull(interfaces);
        Sequence sequence = CollectionsKt.asSequence(interfaces);
        Sequence filterUseful = SequencesKt.filter(sequence, new ConfigLambda(10));
        Sequence filtered = SequencesKt.filterNot(filterUseful, new ConfigLambda(11));
        ConfigLambda addressMapper = new ConfigLambda(12);
        Sequence addresses = SequencesKt.flatMap(filtered, addressMapper);
        // Only Inet4Address instances pass, so IPv6 addresses from the flat-mapped stream are
        // dropped here.
        Sequence filteredAddresses = SequencesKt.filter(addresses, address -> address instanceof Inet4Address);
        // Each remaining address is kept only if the isAllowedPeer function reference on this
        // instance accepts it.
        Sequence allowed = SequencesKt.filter(filteredAddresses, new ProxyRequestHandler(1, this, LocalAddresses.class, "isAllowedPeer", "isAllowedPeer(Ljava/net/InetAddress;)Z", 0, 0, 4));
        Sequence index = SequencesKt.map(allowed, new ConfigLambda(13));
        // Null mapping results are dropped and duplicates removed before sorting, so the returned
        // list never holds null or repeated entries.
        Sequence filterNotNull = SequencesKt.filterNotNull(index);
        Sequence lines = SequencesKt.distinct(filterNotNull);
        SortOrderComparator comparator = new SortOrderComparator(0);
        return SequencesKt.toList(SequencesKt.sortedWith(lines, comparator));
    }

    public static final int privateRangeIndex(String str) {
        if (StringsKt.startsWith(str, "192.168.", false)) {
            return 0;
        }
        if (StringsKt.startsWith(str, "172.", false)) {
            return 1;
        }
        return StringsKt.startsWith(str, "10.", false) ? 2 : 3;
    }
}
