package app.tunnel;

/**
 * State of a load-balance run (LoadBalanceState.status): off, starting, both legs healthy, one leg
 * down, failed. The load-balance screen names them IDLE, STARTING, BOTH_HEALTHY, ONE_DOWN, FAILED.
 */
public enum LoadBalanceStatus {
    DISABLED,
    STARTING,
    ACTIVE,
    DEGRADED,
    ERROR
}
