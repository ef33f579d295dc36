/*
 * Process-wide singleton TunnelLogSink that hands every callback to one shared MultiRoleHolder.
 * TunnelController also reads that holder's primary value as the state flow of
 * UdpGatewayRuntimeState that it resets.
 */
package app.tunnel2;

import app.ssh.MultiRoleHolder;

public final class LogForwarder implements TunnelLogSink {
    public static final LogForwarder INSTANCE = new LogForwarder();
    
    public final MultiRoleHolder logger = new MultiRoleHolder(13);

    @Override
    public final void notifyConnect(int port, String host) {
        // Rejects a null host with an exception before the holder sees it.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(host, "host");
        logger.notifyConnect(port, host);
    }

    @Override
    public final void setEnabled(boolean enabled) {
        logger.setEnabled(enabled);
    }

    @Override
    public final void logLine(String line) {
        logger.logLine(line);
    }

    @Override
    public final void notifyRelay(int port, String host) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(host, "host");
        logger.notifyRelay(port, host);
    }
}
