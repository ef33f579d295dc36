/*
 * Unlike badvpn-udpgw, this stub listens only on the loopback address, ignores the rebind (2) and
 * DNS (4) flags and sends each datagram to the address in its frame, sets no limit on connections
 * per client, and keeps each connection id's UDP socket until the client's TCP stream ends.
 */
package udpgw;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a badvpn-udpgw daemon behind the SSH server (none is served as a package here). It
 * listens on TCP, reads the frames the app's UdpRelay writes (2-byte little-endian length, flags,
 * 2-byte little-endian connection id, IPv4 or IPv6 address (flag 8), 2-byte port, data), sends each
 * datagram for real from one UDP socket per connection id, and writes the replies back as frames of
 * the same layout with the sender's address. Flag 1 frames are keep-alives and are dropped.
 * Usage: {@code java udpgw.UdpGatewayServer [port]} or {@link #start(int)} from a test.
 */
public final class UdpGatewayServer implements AutoCloseable {
    private final ServerSocket server;

    private UdpGatewayServer(ServerSocket server) {
        this.server = server;
    }

    /** Listens on 127.0.0.1:port (0 picks a free port). */
    public static UdpGatewayServer start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
        UdpGatewayServer gateway = new UdpGatewayServer(server);
        Thread accept = new Thread(gateway::acceptLoop, "udpgw-accept");
        accept.setDaemon(true);
        accept.start();
        return gateway;
    }

    public int port() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread thread = new Thread(() -> serve(client), "udpgw-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        Map<Integer, DatagramSocket> sockets = new ConcurrentHashMap<>();
        try (Socket socket = client) {
            DataInputStream input = new DataInputStream(socket.getInputStream());
            OutputStream output = socket.getOutputStream();
            while (true) {
                int low = input.read();
                int high = input.read();
                if (low < 0 || high < 0) {
                    return;
                }
                byte[] frame = new byte[low | (high << 8)];
                input.readFully(frame);
                if (frame.length < 3 || (frame[0] & 1) != 0) {
                    continue;
                }
                int connectionId = (frame[1] & 255) | ((frame[2] & 255) << 8);
                int addressLength = (frame[0] & 8) != 0 ? 16 : 4;
                if (frame.length < 3 + addressLength + 2) {
                    continue;
                }
                byte[] address = java.util.Arrays.copyOfRange(frame, 3, 3 + addressLength);
                int port = ((frame[3 + addressLength] & 255) << 8) | (frame[4 + addressLength] & 255);
                byte[] data = java.util.Arrays.copyOfRange(frame, 5 + addressLength, frame.length);
                DatagramSocket udp = sockets.get(connectionId);
                if (udp == null) {
                    DatagramSocket created = new DatagramSocket();
                    sockets.put(connectionId, created);
                    Thread replies = new Thread(() -> relayReplies(created, connectionId, output), "udpgw-udp");
                    replies.setDaemon(true);
                    replies.start();
                    udp = created;
                }
                udp.send(new DatagramPacket(data, data.length, new InetSocketAddress(InetAddress.getByAddress(address), port)));
            }
        } catch (IOException ignored) {
        } finally {
            for (DatagramSocket udp : sockets.values()) {
                udp.close();
            }
        }
    }

    private static void relayReplies(DatagramSocket udp, int connectionId, OutputStream output) {
        byte[] buffer = new byte[65507];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                byte[] address = packet.getAddress().getAddress();
                int length = 3 + address.length + 2 + packet.getLength();
                byte[] frame = new byte[2 + length];
                frame[0] = (byte) length;
                frame[1] = (byte) (length >> 8);
                frame[2] = (byte) (address.length == 16 ? 8 : 0);
                frame[3] = (byte) connectionId;
                frame[4] = (byte) (connectionId >> 8);
                System.arraycopy(address, 0, frame, 5, address.length);
                frame[5 + address.length] = (byte) (packet.getPort() >> 8);
                frame[6 + address.length] = (byte) packet.getPort();
                System.arraycopy(buffer, 0, frame, 7 + address.length, packet.getLength());
                synchronized (output) {
                    output.write(frame);
                    output.flush();
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        UdpGatewayServer gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : 7300);
        System.out.println("udpgw listening on 127.0.0.1:" + gateway.port());
        Thread.currentThread().join();
    }
}
