package dnstt;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for libdnstt.so, the SlowDNS (dnstt) client, which is not served as a package and whose
 * server can't be had. It takes the client's command line
 * ({@code -udp|-tcp|-dot|-doh RESOLVER -pubkey KEY DOMAIN LISTEN_ADDR}), listens on LISTEN_ADDR like
 * the client does, and carries each accepted stream as it is to the address in the environment
 * variable {@code DNSTT_STANDIN_UPSTREAM} (host:port, a server on this machine) instead of
 * tunnelling it through DNS queries. Installed as an executable script by the host (see the tests).
 */
public final class DnsttClient {
    public static void main(String[] args) throws Exception {
        if (args.length < 6 || !"-pubkey".equals(args[2])) {
            System.err.println("usage: -udp|-tcp|-dot|-doh RESOLVER -pubkey KEY DOMAIN LISTEN_ADDR");
            System.exit(2);
        }
        String upstream = System.getenv("DNSTT_STANDIN_UPSTREAM");
        if (upstream == null || upstream.lastIndexOf(':') < 0) {
            System.err.println("DNSTT_STANDIN_UPSTREAM is not set");
            System.exit(2);
        }
        String listen = args[5];
        int colon = listen.lastIndexOf(':');
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName(listen.substring(0, colon)), Integer.parseInt(listen.substring(colon + 1))));
        System.out.println("listening on " + listen + " for " + args[4] + " via " + args[0] + " " + args[1]);
        System.out.flush();
        int upstreamColon = upstream.lastIndexOf(':');
        InetSocketAddress target = new InetSocketAddress(upstream.substring(0, upstreamColon), Integer.parseInt(upstream.substring(upstreamColon + 1)));
        while (true) {
            Socket client = server.accept();
            new Thread(() -> {
                try (Socket local = client; Socket remote = new Socket()) {
                    remote.connect(target, 5000);
                    Thread up = new Thread(() -> pipe(local, remote));
                    up.setDaemon(true);
                    up.start();
                    pipe(remote, local);
                } catch (Exception ignored) {
                }
            }).start();
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream input = from.getInputStream();
            OutputStream output = to.getOutputStream();
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
                output.flush();
            }
            to.shutdownOutput();
        } catch (Exception ignored) {
        }
    }
}
