package app.tunnel2;

/**
 * Class of an Xray log error (ErrorClassifier), with the text shown to the user and a priority:
 * while Xray starts, the highest-priority class seen is the one reported.
 */
public enum LogEntry {
    AUTHENTICATION(90, "Xray authentication rejected."),
    ACCOUNT_OR_PROTOCOL(80, "Xray account or protocol was rejected."),
    REALITY(70, "Xray REALITY handshake failed."),
    TLS(60, "Xray TLS handshake failed."),
    WEBSOCKET(50, "Xray WebSocket transport was rejected."),
    DNS(40, "Xray server host could not be resolved."),
    REFUSED(30, "Xray server refused the connection."),
    TIMEOUT(20, "Xray server connection timed out.");

    public final int priority;
    public final String message;

    LogEntry(int priority, String message) {
        this.priority = priority;
        this.message = message;
    }
}
