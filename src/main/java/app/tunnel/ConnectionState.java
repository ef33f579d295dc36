package app.tunnel;

/**
 * Status of the tunnel in a TunnelState. Callers also named it ConnectionPhase, ConnectionStatus
 * and TunnelStatus. The order is read by ordinal in the share screen and the switch maps: idle,
 * connecting, connected, reconnecting, failed, disconnecting.
 */
public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    FAILED,
    DISCONNECTING
}
