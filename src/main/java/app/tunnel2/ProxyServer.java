/*
 * Runs a local SOCKS5 endpoint whose lifecycle is start and then stop: start binds the listener
 * and hands acceptClients to the thread pool, and accepted sockets are served by handleClient,
 * which reads one request and then blocks in relayConnect or relayUdp until that client's traffic
 * ends. The running flag, the clients and channels sets and the pool are shared by all these
 * threads. stop clears the flag and closes everything they hold, and that is what unblocks pending
 * reads. probeUdpGateway and openUdpGateway share udpGatewayEndpoint, so a successful probe
 * decides where the next UDP ASSOCIATE goes first.
 */
package app.tunnel2;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.Session;

import app.tunnel.TunnelStatusLog;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The local SOCKS5 server on 127.0.0.1 that SshConnector starts after login. CONNECT requests go
 * out as SSH direct-tcpip channels; UDP ASSOCIATE requests are relayed as udpgw frames over a
 * direct-tcpip channel to the UDP gateway behind the SSH server ({@link UdpRelay}).
 */
public final class ProxyServer {
    /** At most this many clients are served at once; the accept loop waits for a free permit. */
    public static final int MAX_CLIENTS = 256;

    public final Session session;
    public final UdpGatewayConfig udpGateway;
    public final TunnelStatusLog statusLog;
    public final TunnelLogSink udpGatewayRuntime;
    /**
     * Set true by start and cleared by stop; the accept loop, the pumps and the UDP control loop
     * all check it between blocking calls.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Sockets accepted and not yet finished; stop closes them, which makes reads blocked in
     * handler threads fail.
     */
    public final Collection<Socket> clients = ConcurrentHashMap.newKeySet();
    public final ExecutorService executor;
    public volatile ServerSocket serverSocket;
    /** The gateway endpoint that answered the last probe; tried first for UDP ASSOCIATE. */
    public volatile UdpGatewayEndpoint udpGatewayEndpoint;
    /**
     * Every channel from openChannel is added before it connects, so stop can also disconnect
     * channels that are still connecting.
     */
    private final Set<ChannelDirectTCPIP> channels = ConcurrentHashMap.newKeySet();

    public ProxyServer(Session session, UdpGatewayConfig udpGateway, TunnelStatusLog statusLog, TunnelLogSink udpGatewayRuntime) {
        this.session = session;
        this.udpGateway = udpGateway;
        this.statusLog = statusLog;
        this.udpGatewayRuntime = udpGatewayRuntime;
        // With no core threads and a SynchronousQueue, each submitted task gets an idle thread or
        // a new one and never waits in a queue; idle threads end after 30 s. Daemon threads do not
        // keep the process alive. Each CONNECT uses two threads and each UDP relay three.
        this.executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30L, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, "ssh-socks");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Binds 127.0.0.1 on a free port, starts accepting and returns the port. */
    public int start() throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        // Port 0 lets the system pick a free port, and the backlog of 128 holds connections while
        // every permit is taken.
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 128);
        serverSocket = server;
        running.set(true);
        // The gateway status is enabled only when udpgw is on and at least one port is configured,
        // which is the same test relayUdp makes.
        udpGatewayRuntime.setEnabled(udpGateway.enabled && !udpGateway.ports.isEmpty());
        Semaphore permits = new Semaphore(MAX_CLIENTS);
        // The accept loop runs on the pool so start returns the port at once.
        executor.submit(() -> acceptClients(server, permits));
        return server.getLocalPort();
    }

    public void stop() {
        // getAndSet makes stop run only once; a second call, or a call before start, returns here.
        if (!running.getAndSet(false)) {
            return;
        }
        ServerSocket server = serverSocket;
        if (server != null) {
            closeQuietly(server);
        }
        for (Socket client : clients) {
            closeQuietly(client);
        }
        clients.clear();
        for (ChannelDirectTCPIP channel : channels) {
            channel.disconnect();
        }
        channels.clear();
        // shutdownNow interrupts the pool threads, which ends an accept loop that is waiting for a
        // permit.
        executor.shutdownNow();
        udpGatewayRuntime.setEnabled(false);
    }

    /** Same loop as TaskRunner kind 2: one permit per client, released when it is done. */
    private void acceptClients(ServerSocket server, Semaphore permits) {
        while (running.get()) {
            try {
                // The permit is taken before accept, so with 256 clients busy the loop waits here
                // and new connections stay in the backlog.
                permits.acquire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // Checked again because stop may have run while the loop was waiting for the permit.
            if (!running.get()) {
                permits.release();
                return;
            }
            Socket socket;
            try {
                socket = server.accept();
            } catch (Exception e) {
                permits.release();
                // stop closes the listener, which makes accept throw; running is then false, so
                // only an unexpected failure is logged.
                if (running.get()) {
                    String message = e.getMessage();
                    statusLog.logWarning("Local SOCKS listener stopped: " + (message == null ? "" : message) + ".");
                }
                return;
            }
            // Registered before submitting, so stop closes the socket even if its handler has not
            // started.
            clients.add(socket);
            try {
                executor.submit(() -> {
                    try {
                        handleClient(socket);
                    } finally {
                        permits.release();
                    }
                });
            } catch (RejectedExecutionException e) {
                permits.release();
                clients.remove(socket);
                closeQuietly(socket);
            }
        }
    }

    /** Serves one SOCKS5 client: greeting, one request, then the relay until either side ends. */
    public void handleClient(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            SocksRequest request = readRequest(input, output);
            if (request instanceof ConnectRequest) {
                relayConnect(socket, input, output, ((ConnectRequest) request).target);
            } else if (request instanceof UdpAssociate) {
                relayUdp(socket, input, output);
            }
        } catch (Throwable ignored) {
        } finally {
            clients.remove(socket);
            closeQuietly(socket);
        }
    }

    /**
     * Reads the greeting (only "no authentication" is offered) and the request. Returns null after
     * answering a request this server does not carry.
     */
    private SocksRequest readRequest(InputStream input, OutputStream output) throws IOException {
        byte[] greeting = new byte[2];
        readFully(input, greeting);
        // A version other than 5 gets no reply, and handleClient then closes the socket.
        if (greeting[0] != 5) {
            return null;
        }
        // Masking keeps counts above 127 positive, so the byte 0x81 means 129 methods.
        byte[] methods = new byte[greeting[1] & 255];
        readFully(input, methods);
        boolean noAuth = false;
        for (byte method : methods) {
            noAuth |= method == 0;
        }
        // Method 0 is chosen when offered; 255 tells the client no method is acceptable, and the
        // request is not read.
        output.write(new byte[]{5, (byte) (noAuth ? 0 : 255)});
        output.flush();
        if (!noAuth) {
            return null;
        }
        // The header holds version, command, reserved byte and address type; only the command and
        // the address type are used.
        byte[] header = new byte[4];
        readFully(input, header);
        String host;
        int addressType = header[3] & 255;
        // Type 1 is a 4-byte IPv4 address and type 4 a 16-byte IPv6 address; both are turned into
        // their text form.
        if (addressType == 1 || addressType == 4) {
            byte[] address = new byte[addressType == 1 ? 4 : 16];
            readFully(input, address);
            host = InetAddress.getByAddress(address).getHostAddress();
        } else if (addressType == 3) {
            // A domain name's length comes from a single byte, so it is at most 255 bytes.
            byte[] name = new byte[input.read()];
            readFully(input, name);
            host = new String(name, StandardCharsets.UTF_8);
        } else {
            // Code 8 tells the client the address type is not supported.
            reply(output, 8, null);
            return null;
        }
        byte[] port = new byte[2];
        readFully(input, port);
        // The port is big-endian: the bytes 0x01 0xBB give 443.
        Target target = new Target(host, ((port[0] & 255) << 8) | (port[1] & 255));
        // Command 1 is CONNECT and 3 is UDP ASSOCIATE, whose target is not used; every other
        // command gets code 7, command not supported.
        switch (header[1]) {
            case 1:
                return new ConnectRequest(target);
            case 3:
                return UdpAssociate.udpAssociate;
            default:
                reply(output, 7, null);
                return null;
        }
    }

    private void relayConnect(Socket socket, InputStream input, OutputStream output, Target target) throws IOException {
        ChannelDirectTCPIP channel;
        try {
            // The channel is connected before any reply, so a failure is reported to the client as
            // code 5, connection refused.
            channel = openChannel(target.host, target.port, socket);
        } catch (Exception e) {
            reply(output, 5, null);
            return;
        }
        try {
            InputStream remoteInput = channel.getInputStream();
            OutputStream remoteOutput = channel.getOutputStream();
            reply(output, 0, null);
            // The upload direction runs on another pool thread while this thread carries the
            // download. When the download ends, pump closes the client's output stream, which
            // closes the socket and so ends the upload pump too.
            executor.submit(() -> pump(input, remoteOutput));
            pump(remoteInput, output);
        } finally {
            channel.disconnect();
            channels.remove(channel);
        }
    }

    /**
     * Opens the udpgw channel, answers with a local UDP relay address and keeps the relay up for as
     * long as the client holds the TCP control connection (as RelayTask's drain does).
     */
    private void relayUdp(Socket socket, InputStream input, OutputStream output) throws IOException {
        // Code 7 is sent when udpgw is off or has no ports.
        if (!udpGateway.enabled || udpGateway.ports.isEmpty()) {
            reply(output, 7, null);
            return;
        }
        UdpGatewayChannel gateway = openUdpGateway(socket);
        if (gateway == null) {
            // Code 1, general failure, is sent when no gateway endpoint answered.
            reply(output, 1, null);
            return;
        }
        // The relay socket is bound to loopback on a free port, and that address goes back to the
        // client in the reply.
        DatagramSocket datagramSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        try {
            // A receive timeout lets UdpRelay send its keep-alive frames while the client is idle.
            datagramSocket.setSoTimeout(5000);
            UdpRelay relay = new UdpRelay(this, datagramSocket, gateway.input, gateway.output);
            // The success reply is sent only once the relay exists, and it carries the datagram
            // socket's address.
            reply(output, 0, datagramSocket);
            udpGatewayRuntime.notifyRelay(gateway.port, gateway.host);
            executor.submit(relay::pumpInputToUdp);
            executor.submit(() -> {
                try {
                    relay.pumpUdpToOutput();
                } catch (IOException ignored) {
                }
            });
            // Bytes on the control connection are read and dropped until the client closes it or
            // stop runs. The finally block then closes the datagram socket and the channel, which
            // ends both relay pumps.
            BufferedInputStream control = new BufferedInputStream(input);
            try {
                while (running.get() && control.read() >= 0) {
                }
            } catch (IOException ignored) {
            }
        } finally {
            datagramSocket.close();
            gateway.channel.disconnect();
            channels.remove(gateway.channel);
        }
    }

    private UdpGatewayChannel openUdpGateway(Socket origin) {
        // The cached endpoint is tried first. If it fails it stays cached but is passed over, and
        // the full scan below replaces it with the first endpoint that answers.
        UdpGatewayEndpoint known = udpGatewayEndpoint;
        if (known != null) {
            UdpGatewayChannel channel = tryUdpGateway(known.host, known.port, origin);
            if (channel != null) {
                return channel;
            }
        }
        // Pairs are tried host by host, each with every port in order: hosts [a, b] and ports
        // [7300, 7200] give a:7300, a:7200, b:7300, then b:7200.
        for (Object host : udpGateway.resolveAllowedHosts()) {
            for (Object port : udpGateway.ports) {
                UdpGatewayChannel channel = tryUdpGateway((String) host, (Integer) port, origin);
                if (channel != null) {
                    udpGatewayEndpoint = new UdpGatewayEndpoint(channel.host, channel.port);
                    return channel;
                }
            }
        }
        return null;
    }

    private UdpGatewayChannel tryUdpGateway(String host, int port, Socket origin) {
        try {
            ChannelDirectTCPIP channel = openChannel(host, port, origin);
            // The channel stays in the channels set, and the caller removes it when it
            // disconnects.
            return new UdpGatewayChannel(channel, host, port, channel.getInputStream(), channel.getOutputStream());
        } catch (Exception e) {
            // Any failure becomes null so the callers go on to the next endpoint.
            return null;
        }
    }

    /**
     * Checks which configured udpgw host and port answer through SSH and reports the result to the
     * gateway status: READY with the endpoint, or UNAVAILABLE.
     */
    public void probeUdpGateway() {
        List<?> hosts = udpGateway.resolveAllowedHosts();
        for (Object host : hosts) {
            for (Object port : udpGateway.ports) {
                // The scan stops as soon as the server is stopped.
                if (!running.get()) {
                    return;
                }
                // A null origin leaves the channel without an originator address.
                UdpGatewayChannel channel = tryUdpGateway((String) host, (Integer) port, null);
                if (channel != null) {
                    // The probe channel only tests that the gateway answers, so it is closed at
                    // once and just the endpoint is kept.
                    channel.channel.disconnect();
                    channels.remove(channel.channel);
                    udpGatewayEndpoint = new UdpGatewayEndpoint(channel.host, channel.port);
                    udpGatewayRuntime.notifyConnect(channel.port, channel.host);
                    statusLog.logInfo("udpgw ready " + channel.host + ":" + channel.port + ".");
                    return;
                }
            }
        }
        udpGatewayRuntime.logLine("UDP gateway did not answer through SSH.");
        statusLog.logWarning("udpgw unavailable.");
    }

    private ChannelDirectTCPIP openChannel(String host, int port, Socket origin) throws Exception {
        // A cast failure or a JSch error here propagates to the caller.
        ChannelDirectTCPIP channel = (ChannelDirectTCPIP) session.openChannel("direct-tcpip");
        channel.setHost(host);
        channel.setPort(port);
        // The originator is the SOCKS client's address and port, as the client socket reports
        // them.
        if (origin != null) {
            channel.setOrgIPAddress(origin.getInetAddress().getHostAddress());
            channel.setOrgPort(origin.getPort());
        }
        channels.add(channel);
        try {
            // The connect times out after 10 s; on failure the channel is removed and disconnected
            // before the error is rethrown.
            channel.connect(10000);
        } catch (Exception e) {
            channels.remove(channel);
            channel.disconnect();
            throw e;
        }
        return channel;
    }

    /** Copies until end of stream or stop (TaskRunner kind 4), then closes the output. */
    private void pump(InputStream input, OutputStream output) {
        // A flush after each write sends small interactive writes at once rather than holding them
        // in a buffer.
        byte[] buffer = new byte[16384];
        try {
            while (running.get()) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                output.write(buffer, 0, read);
                output.flush();
            }
        } catch (Throwable ignored) {
        }
        // Closing the output tells the other end the stream is over; for a socket's output stream
        // it also closes the socket.
        closeQuietly(output);
    }

    /** SOCKS5 reply; the bound address is the UDP relay's for UDP ASSOCIATE, else 0.0.0.0:0. */
    private static void reply(OutputStream output, int code, DatagramSocket bound) throws IOException {
        byte[] address = bound != null ? bound.getLocalAddress().getAddress() : new byte[4];
        int port = bound != null ? bound.getLocalPort() : 0;
        // The address type is always 1 (IPv4), which matches the 4-byte address written next.
        output.write(new byte[]{5, (byte) code, 0, 1});
        output.write(address);
        // The port is big-endian: 50000 is written as 0xC3 0x50.
        output.write(new byte[]{(byte) (port >> 8), (byte) port});
        output.flush();
    }

    /**
     * One read may return fewer bytes than asked, so this loops until the buffer is full and
     * throws EOFException if the stream ends first.
     */
    public static void readFully(InputStream input, byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            int read = input.read(buffer, offset, buffer.length - offset);
            if (read < 0) {
                throw new EOFException();
            }
            offset += read;
        }
    }

    /**
     * Close errors are dropped so cleanup goes on with the next resource.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }
}
