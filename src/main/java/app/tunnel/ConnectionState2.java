/*
 * Groups a connection's remote address and socket with a last-activity stamp in System.nanoTime
 * units, set at construction and held in an AtomicLong.
 */
package app.tunnel;

import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

public final class ConnectionState2 {
    public final InetAddress address;
    public final Socket socket;
    public final AtomicLong lastActivity;

    public ConnectionState2(InetAddress address, Socket socket) {
        this.address = address;
        this.socket = socket;
        this.lastActivity = new AtomicLong(System.nanoTime());
    }
}
