package app.diagnostics;

import app.tunnel2.ProxyServer;

/**
 * A Runnable whose job is chosen by kind. Kind 0 redraws the diagnostics screen (its network
 * callbacks post it to the main thread). Kind 15 checks the UDP gateway of a local SOCKS server
 * (SshConnector submits it on the server's executor after login).
 */
public final class UiRefreshTask implements Runnable {
    public final int kind;
    public final Object target;

    public UiRefreshTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ((DiagnosticsFragment) target).refreshStatus();
                break;
            case 15:
                ((ProxyServer) target).probeUdpGateway();
                break;
            default:
                break;
        }
    }
}
