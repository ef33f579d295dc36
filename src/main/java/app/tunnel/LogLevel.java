package app.tunnel;

/**
 * Level of a TunnelLog entry, as the status log and the log panel use it.
 */
public enum LogLevel {
    INFO,
    WARNING,
    ERROR
}
