/*
 * Resolves one host name to every address the platform resolver returns, as a Callable whose call
 * gives them back as a list and propagates UnknownHostException when the name does not resolve.
 */
package app.tunnel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.jvm.internal.Intrinsics;

public final class HostLookupTask implements Callable<List<InetAddress>> {
    public final String host;

    public HostLookupTask(String host) {
        this.host = host;
    }

    @Override
    public final List<InetAddress> call() throws UnknownHostException {
        InetAddress[] addresses = InetAddress.getAllByName(this.host);
        Intrinsics.checkNotNullExpressionValue(addresses, "getAllByName(...)");
        return kotlin.collections.ArraysKt.toList(addresses);
    }
}
