package app.tunnel;

/**
 * State of one load-balance leg (LoadBalanceLegState.status): connecting, carrying traffic, left
 * out for now as unstable, or down and waiting to reconnect.
 */
public enum LoadBalanceLegStatus {
    CONNECTING,
    ACTIVE,
    EXCLUDED,
    FAILED
}
