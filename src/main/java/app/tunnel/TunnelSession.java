/*
 * Mutable per-tunnel record that pairs a name and a fixed TunnelConfig with its run state: job,
 * connection, stop flag, retry count and start time. These are volatile so writes made on one
 * thread are visible to others without locking.
 */
package app.tunnel;

import com.braroro.app.data.model.TunnelConfig;
import kotlin.jvm.internal.Intrinsics;

public final class TunnelSession {
    public volatile kotlin.Pair job;
    public volatile ConnectionHandle connection;
    public final TunnelConfig config;
    public volatile boolean stopRequested;
    public final String name;
    public volatile int retryCount;
    public volatile long startedAtMillis;

    public TunnelSession(String str, TunnelConfig tunnelConfig) {
        Intrinsics.checkNotNullParameter(tunnelConfig, "config");
        this.name = str;
        this.config = tunnelConfig;
    }
}
