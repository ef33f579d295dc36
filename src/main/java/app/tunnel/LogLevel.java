package app.tunnel;

/** Level of a user-facing status log line (TunnelStatusLog). */
public enum LogLevel {
    INFO,
    WARNING,
    ERROR
}
