/*
 * Callback set for tunnel logging: connect and relay notices, an enable switch and raw lines.
 */
package app.tunnel2;

public interface TunnelLogSink {
    void notifyConnect(int port, String host);

    void setEnabled(boolean enabled);

    void logLine(String line);

    void notifyRelay(int port, String host);
}
