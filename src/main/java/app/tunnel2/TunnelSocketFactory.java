/*
 * Acts as both a JSch SocketFactory and a TunnelLogSink around a single untyped target. The type
 * target must have depends on the method called: logging methods need a MultiRoleHolder,
 * createSocket needs an Integer port, and stop needs a FragmentActivity. A target of the wrong
 * type fails with ClassCastException at the call.
 */
package app.tunnel2;

import com.jcraft.jsch.SocketFactory;

import app.ssh.MultiRoleHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;

public final class TunnelSocketFactory implements TunnelLogSink, SocketFactory {
    
    public Object target;

    public TunnelSocketFactory(Object obj) {
        target = obj;
    }

    public void stop() {
        ((androidx.fragment.app.FragmentActivity) target).getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void notifyConnect(int port, String host) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(host, "host");
        ((MultiRoleHolder)target).notifyConnect(port, host);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(host, "host");
        return (new DirectSocketFactory())
            .createSocket("127.0.0.1", (Integer)target);
    }

    @Override
    public void setEnabled(boolean enabled) {
        ((MultiRoleHolder)target).setEnabled(enabled);
    }

    @Override
    public void logLine(String line) {
        ((MultiRoleHolder)target).logLine(line);
    }

    @Override
    public void notifyRelay(int port, String host) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(host, "host");
        ((MultiRoleHolder)target).notifyRelay(port, host);
    }

    @Override
    public InputStream getInputStream(Socket socket) throws IOException {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(socket, "socket");
        return socket.getInputStream();
    }
    
    @Override
    public OutputStream getOutputStream(Socket socket) throws IOException {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(socket, "socket");
        return socket.getOutputStream();
    }

    /**
     * kind 7 makes target a ConcurrentHashMap and kind 8 a LinkedHashSet; every other value makes
     * a MultiRoleHolder, the only choice the logging methods accept.
     */
    public TunnelSocketFactory(int kind) {
        switch(kind) {
            default:
                target = new MultiRoleHolder(13);
                break;
            case 7:
                target = new ConcurrentHashMap(16);
                break;
            case 8:
                target = new LinkedHashSet();
                break;
        }
    }

    /**
     * Leaves target null, so any method that casts it fails until target is assigned.
     */
    public TunnelSocketFactory() {
    }
}
