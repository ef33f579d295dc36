package app.lambdas;

import java.net.Socket;

import app.tunnel.LoadBalanceLeg;
import app.tunnel.LoadBalanceRelay;
import app.tunnel.SocksTunnelClient;
import kotlin.Pair;
import kotlin.jvm.functions.Function1;

/**
 * Opens the upstream of one device connection on a leg: a SOCKS5 CONNECT to the client's target
 * through the leg's local SOCKS endpoint, within the relay's connect timeout. A leg without an
 * endpoint (down, or between reconnects) gives null; a refused or failed connect throws. The relay
 * builds it as kind 3 and tries the other leg after either.
 */
public final class LegConnector implements Function1<LoadBalanceLeg, Socket> {
    public final LoadBalanceRelay relay;
    public final int kind;
    public final Pair<String, Integer> target;

    public LegConnector(LoadBalanceRelay relay, int kind, Pair<String, Integer> target) {
        this.relay = relay;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Socket invoke(LoadBalanceLeg leg) {
        Pair<String, Integer> endpoint = leg.endpoint.invoke();
        if (endpoint == null) {
            return null;
        }
        return SocksTunnelClient.openSocksTunnel(endpoint.getFirst(), endpoint.getSecond(), target.getFirst(), target.getSecond(), (int) relay.connectTimeoutMs);
    }
}
