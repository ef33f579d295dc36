/*
 * Acts as a two-argument function object whose kind field picks the operation. Most kinds forward
 * a host and an elapsedRealtime deadline in milliseconds to one of the DnsResolver query methods
 * on the bound receiver, while kind 1 resolves the host itself. Kind 1 collects the DNS servers of
 * each non-VPN network with internet access, puts the active network first, keeps a short list of
 * candidates, and queries them one by one over UDP until one answers or time runs out. The default
 * kind handles a descriptor and an index instead of a host.
 */
package app.tunnel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import app.diagnostics2.ConfigLambda;
import app.diagnostics2.LambdaDispatcher;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class NetworkLookupFunction extends y3.i implements x3.p_2 {
    /**
     * Selects the branch taken in f and is fixed at construction.
     */
    public final int kind;

    public NetworkLookupFunction(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags, int kind) {
        this.kind = kind;
        super(arity, receiver, owner, name, signature, flags, extraFlags);
    }

    @Override
    public final Object f(Object first, Object second) {
        boolean flag = true;
        // The bound receiver comes from the superclass, and its type depends on kind: a
        // DnsResolver for kinds 0 to 8, and something else for the default.
        Object receiver = this.h;
        switch (this.kind) {
            // Kinds 0 and 2 run the same query, as do kinds 3 and 4, 5 and 8, and 6 and 7.
            case 0: {
                String host = (String) first;
                long deadline = ((Number) second).longValue();
                y3.j.e(host, "p0");
                return DnsResolver.queryInPreferredOrder((DnsResolver) receiver, host, deadline);
            }
            case 1: {
                String host = (String) first;
                final long deadline = ((Number) second).longValue();
                y3.j.e(host, "p0");
                ((DnsResolver) receiver).getClass();
                Context appContext = DnsResolver.INSTANCE.getAppContext();
                // Without an application context, or if the service is not a ConnectivityManager,
                // the candidates stay the fallback value list, which is also what is returned when
                // nothing answers.
                Object systemService = appContext != null ? appContext.getSystemService("connectivity") : null;
                final ConnectivityManager connectivityManager = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
                List list = l3.p_2.b;
                Iterable iterable = list;
                if (connectivityManager != null) {
                    Object candidates;
                    try {
                        final Network activeNetwork = connectivityManager.getActiveNetwork();
                        Network[] allNetworks = connectivityManager.getAllNetworks();
                        y3.j.d(allNetworks, "getAllNetworks(...)");
                        // Non-VPN networks with internet access
                        ArrayList arrayList = new ArrayList();
                        for (Network network : allNetworks) {
                            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                            if (networkCapabilities != null && !networkCapabilities.hasTransport(4) && networkCapabilities.hasCapability(12)) {
                                arrayList.add(network);
                            }
                        }
                        // Sorting with SortKeyComparator kind 0 moves the active network ahead of
                        // the rest, so its servers are tried first.
                        Iterable sorted = l3.h_2.r0(arrayList, new SortKeyComparator(0, activeNetwork));
                        ArrayList withServers = new ArrayList(l3.j.Z(sorted, 10));
                        for (Network network : (Iterable<Network>) sorted) {
                            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                            List<InetAddress> dnsServers = linkProperties != null ? linkProperties.getDnsServers() : null;
                            // A network without link properties contributes the fallback list in
                            // place of its DNS servers.
                            if (dnsServers == null) {
                                dnsServers = list;
                            }
                            withServers.add(new k3.f_2(network, dnsServers));
                        }
                        HashSet hashSet = new HashSet();
                        // At most two distinct resolvers are tried
                        candidates = f4.k_2.a0(f4.k_2.Z(new f4.f_2(new f4.g_2(l3.h_2.d0(withServers), new ConfigLambda(21), 0), true, new LambdaDispatcher(4, hashSet)), 2));
                    } catch (Throwable th) {
                        // Any failure while enumerating networks is caught and, through the check
                        // below, replaced by the fallback list.
                        candidates = i2.h_2.m(th);
                    }
                    if (candidates instanceof k3.g_2) {
                        candidates = list;
                    }
                    iterable = (List) candidates;
                }
                // Each candidate carries a Network in field b and a server address in field h; the
                // query is sent through that network.
                for (k3.f_2 pair : (Iterable<k3.f_2>) iterable) {
                    Object network = pair.b;
                    InetAddress inetAddress = (InetAddress) pair.h;
                    DnsResolver dnsResolver = DnsResolver.INSTANCE;
                    // Each attempt gets the time left, capped at 900 ms: with 2000 ms remaining
                    // the first try waits 900, and with 300 ms left it waits 300.
                    int timeout = (int) Math.min(deadline - SystemClock.elapsedRealtime(), 900L);
                    // Once the deadline has passed, the remaining candidates are skipped.
                    if (timeout <= 0) {
                        break;
                    }
                    Object answers;
                    try {
                        answers = DnsResolver.queryUdp(host, inetAddress, timeout, (Network) network);
                    } catch (Throwable th) {
                        // A query that throws is treated like an empty answer, so the loop moves
                        // on to the next server.
                        answers = i2.h_2.m(th);
                    }
                    if (answers instanceof k3.g_2) {
                        answers = list;
                    }
                    List addresses = (List) answers;
                    if (!addresses.isEmpty()) {
                        // The first non-empty answer wins, and later servers are not asked.
                        return addresses;
                    }
                }
                return list;
            }
            case 2: {
                String host = (String) first;
                long deadline = ((Number) second).longValue();
                y3.j.e(host, "p0");
                return DnsResolver.queryInPreferredOrder((DnsResolver) receiver, host, deadline);
            }
            case 3: {
                String host = (String) first;
                long deadline = ((Number) second).longValue();
                y3.j.e(host, "p0");
                return DnsResolver.queryWithTimeout((DnsResolver) receiver, host, deadline);
            }
            case 4: {
                String host = (String) first;
                long deadline = ((Number) second).longValue();
                y3.j.e(host, "p0");
                return DnsResolver.queryWithTimeout((DnsResolver) receiver, host, deadline);
            }
            case 5: {
                String host = (String) first;
                long deadline = ((Number) second).longValue();
                y3.j.e(host, "p0");
                return DnsResolver.queryOverDoh2((DnsResolver) receiver, host, deadline);
            }
            case 6: {
                String host = (String) first;
                long deadline = ((Number) second).longValue();
                y3.j.e(host, "p0");
                return DnsResolver.queryOverPlain2((DnsResolver) receiver, host, deadline);
            }
            case 7: {
                String host = (String) first;
                long deadline = ((Number) second).longValue();
                y3.j.e(host, "p0");
                return DnsResolver.queryOverPlain2((DnsResolver) receiver, host, deadline);
            }
            case 8: {
                String host = (String) first;
                long deadline = ((Number) second).longValue();
                y3.j.e(host, "p0");
                return DnsResolver.queryOverDoh2((DnsResolver) receiver, host, deadline);
            }
            default: {
                u4.e_2 descriptor = (u4.e_2) first;
                int index = ((Number) second).intValue();
                y3.j.e(descriptor, "p0");
                y4.k_2 marker = (y4.k_2) receiver;
                marker.getClass();
                // flag ends up false when descriptor.k(index) is true or descriptor.j(index).h()
                // is false, and true otherwise; the value is both stored in the receiver's field b
                // and returned.
                if (descriptor.k(index) || !descriptor.j(index).h()) {
                    flag = false;
                }
                marker.b = flag;
                return Boolean.valueOf(flag);
            }
        }
    }
}
