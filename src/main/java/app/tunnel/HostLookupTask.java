package app.tunnel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import y3.Intrinsics;

/**
 * Resolves host to all of its addresses when called. A failed lookup reaches the caller as
 * UnknownHostException from call.
 */
public final class HostLookupTask implements Callable {
    public final String host;

    public HostLookupTask(String host) {
        this.host = host;
    }

    @Override
    public final Object call() throws UnknownHostException {
        InetAddress[] addresses = InetAddress.getAllByName(this.host);
        Intrinsics.checkNotNullExpressionValue(addresses, "getAllByName(...)");
        return l3.g_2.g0(addresses);
    }
}
