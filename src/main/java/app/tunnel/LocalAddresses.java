package app.tunnel;

import app.collections.CollectionUtils;
import app.collections.EmptyList;
import app.diagnostics2.ConfigLambda;
import app.sequence.FilterSequence;
import app.sequence.GeneratorSource;
import app.sequence.IdentityMapper;
import app.sequence.IdentityPredicate;
import app.sequence.LineSource;
import app.sequence.MapSequence;
import app.sequence.Sequences;
import app.text.StringExt;
import app.tunnel.ui.ProxyRequestHandler;
import app.ui.binding.ResultUtils;
import app.util.Failure;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class LocalAddresses {

    public static final LocalAddresses INSTANCE = new LocalAddresses();

    /**
     * Returns the device's local addresses after filtering and sorting. If listing the network
     * interfaces throws, the chain starts from an empty list and returns an empty list instead of
     * failing.
     */
    public final List localAddresses() {
        Object result;
        try {
            result = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (Throwable th) {
            result = ResultUtils.createFailure(th);
        }
        List interfaces = (List) (result instanceof Failure ? EmptyList.INSTANCE : result);
        Intrinsics.checkNotNull(interfaces);
        LineSource sequence = CollectionUtils.asSequence(interfaces);
        FilterSequence filterUseful = new FilterSequence(sequence, true, new ConfigLambda(10));
        FilterSequence filtered = new FilterSequence(filterUseful, false, new ConfigLambda(11));
        ConfigLambda addressMapper = new ConfigLambda(12);
        // Loaded here but not used.
        IdentityMapper identityMapper = IdentityMapper.INSTANCE;
        MapSequence addresses = new MapSequence(filtered, addressMapper, 0);
        FilterSequence filteredAddresses = new FilterSequence(addresses, true, ConfigFragment.INSTANCE);
        // Keeps only addresses for which isAllowedPeer returns true.
        FilterSequence allowed = new FilterSequence(filteredAddresses, true, new ProxyRequestHandler(1, this, LocalAddresses.class, "isAllowedPeer", "isAllowedPeer(Ljava/net/InetAddress;)Z", 0, 0, 4));
        MapSequence index = new MapSequence(allowed, new ConfigLambda(13), 1);
        // Drops entries that the previous mapping turned into null, so the returned list holds no
        // nulls.
        FilterSequence filterNotNull = new FilterSequence(index, false, IdentityPredicate.INSTANCE);
        LineSource lines = new LineSource(0, filterNotNull);
        SortOrderComparator comparator = new SortOrderComparator(0);
        WipingByteStream reader = new WipingByteStream(1, comparator);
        return Sequences.toList(new GeneratorSource(lines, reader));
    }

    public static final int privateRangeIndex(String str) {
        if (StringExt.startsWith(str, "192.168.", false)) {
            return 0;
        }
        if (StringExt.startsWith(str, "172.", false)) {
            return 1;
        }
        return StringExt.startsWith(str, "10.", false) ? 2 : 3;
    }
}
