/*
 * Runs one accept loop on a LanGateway's listening socket, choosing both socket and per-client
 * handler from kind: kind 0 pairs tcpServer with handleHttpClient, and any other kind pairs
 * udpServer with handleSocksClient. The chosen server socket must already be set on the gateway
 * before run is called.
 */
package app.tunnel;

import app.tunnel.ui.ProxyRequestHandler;
import java.net.ServerSocket;

// Kind 0 accepts HTTP proxy clients; any other kind accepts SOCKS clients.
public final class AcceptLoopRunnable implements Runnable {
    public final int kind;
    public final LanGateway owner;

    public AcceptLoopRunnable(LanGateway lanGateway, int kind) {
        this.kind = kind;
        this.owner = lanGateway;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        LanGateway lanGateway = this.owner;
        // A null server socket throws IllegalArgumentException at once, so no loop starts with
        // nothing to accept from.
        if (kind != 0) {
            ServerSocket udpServer = lanGateway.udpServer;
            if (udpServer != null) {
                lanGateway.acceptLoop(udpServer, new ProxyRequestHandler(1, lanGateway, LanGateway.class, "handleSocksClient", "handleSocksClient(Ljava/net/Socket;)V", 0, 0, 6));
                return;
            }
            throw new IllegalArgumentException("Required value was null.");
        }
        ServerSocket tcpServer = lanGateway.tcpServer;
        if (tcpServer != null) {
            lanGateway.acceptLoop(tcpServer, new ProxyRequestHandler(1, lanGateway, LanGateway.class, "handleHttpClient", "handleHttpClient(Ljava/net/Socket;)V", 0, 0, 5));
            return;
        }
        throw new IllegalArgumentException("Required value was null.");
    }
}
