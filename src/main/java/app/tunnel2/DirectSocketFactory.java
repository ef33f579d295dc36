/*
 * Opens outgoing TCP sockets for JSch, preferring an IPv4 address among those DnsResolver returns.
 * The socket is passed to the registered protector before it connects, so that traffic can leave
 * outside the VPN. The stream methods give back the socket's own streams.
 */
package app.tunnel2;

import com.jcraft.jsch.SocketFactory;

import app.service.coroutine.SocketProtector;
import app.tunnel.DnsResolver;
import app.tunnel.TunnelHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Plain TCP socket for SSH without a payload front (and for the local SlowDNS port): the host
 * resolves through DnsResolver (IPv4 first), and the socket is kept out of the VPN when a protector
 * is registered.
 */
public final class DirectSocketFactory implements SocketFactory {
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        List<InetAddress> addresses = DnsResolver.resolve(host);
        // An empty resolution fails here instead of later at connect.
        if (addresses.isEmpty()) {
            throw new UnknownHostException(host);
        }
        // The first address is the fallback: for [IPv6, IPv4] the IPv4 one is picked, while for an
        // IPv6-only list the first entry is kept.
        InetAddress address = addresses.get(0);
        for (InetAddress candidate : addresses) {
            if (candidate instanceof Inet4Address) {
                address = candidate;
                break;
            }
        }
        Socket socket = new Socket();
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        SocketProtector protector = TunnelHelpers.primaryDispatcher;
        // Protection must happen before connect so that no packet goes out through the VPN; any
        // answer other than TRUE, including null, closes the socket and fails.
        if (protector != null && !Boolean.TRUE.equals(protector.invoke(socket))) {
            socket.close();
            throw new IOException("VPN socket protection failed");
        }
        try {
            // The connect timeout is 8000 ms, and a failed connect closes the socket so its
            // descriptor does not stay open.
            socket.connect(new InetSocketAddress(address, port), 8000);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    @Override
    public InputStream getInputStream(Socket socket) throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream(Socket socket) throws IOException {
        return socket.getOutputStream();
    }
}
