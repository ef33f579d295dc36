package app.tunnel2;

/** State of the UDP gateway (udpgw) behind the SSH server, as LogForwarder publishes it. */
public enum UdpGatewayStatus {
    DISABLED,
    WAITING,
    READY,
    ACTIVE,
    UNAVAILABLE
}
