package app.tunnel;

import com.braroro.app.data.model.LoadBalanceStrategy;

import app.diagnostics2.ConfigLambda;
import app.diagnostics2.LambdaDispatcher;
import app.lambdas.LegConnector;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptySet;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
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
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Device-facing SOCKS5 gateway that balances outbound connections across exactly two legs.
 *
 * Each device connection is bound to a single leg, chosen by the [LoadBalancer].
 */
public final class LoadBalanceRelay implements Closeable {
    /**
     * Both are null until start and are set back to null by close, so code that submits tasks
     * checks executor for null first.
     */
    public ExecutorService executor;
    public ServerSocket serverSocket;
    public final List<LoadBalanceLeg> legs;
    public final long connectTimeoutMs;
    public final long idleTimeoutMs;
    public final int readTimeoutMs;
    public final int maxConcurrent;
    public final int handshakeTimeoutMs;
    public final int retryDelayMs;
    public final LoadBalancer balancer;
    public final ProbeReference probe;
    public final Function1 statsListener;
    public final Function1 reporter;
    /**
     * Set by start and cleared by close; the copy and UDP loops check it between reads, so they
     * stop after close.
     */
    public final AtomicBoolean running;
    /**
     * Keyed by leg id in constructor order; the key set never changes after construction, only the
     * atomic counters inside each entry.
     */
    public final LinkedHashMap<String, GatewayCounters> legStates;
    public final LinkedHashMap<String, LoadBalanceLeg> legsById;
    public final Semaphore connectionPermits;
    public final Set<Closeable> closeables;
    /**
     * Nanosecond timestamp of the last published snapshot, shared by every thread that calls
     * reportStats.
     */
    public final AtomicLong lastReportNanos;

    public LoadBalanceRelay(List<LoadBalanceLeg> legs, int maxConcurrent, LoadBalanceStrategy strategy, Function1 statsListener, Function1 reporter) {
        // Ids are taken in list order, so the LoadBalancer and both maps below see the legs in the
        // same order.
        ArrayList<String> legIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(legs, 10));
        Iterator<LoadBalanceLeg> it = legs.iterator();
        while (it.hasNext()) {
            legIds.add(it.next().id);
        }
        LoadBalancer balancer = new LoadBalancer(legIds, strategy);
        // Function reference to the four-argument SocksHealthProbe.probe, stored in probe.
        ProbeReference probe = new ProbeReference(4, SocksHealthProbe.INSTANCE, SocksHealthProbe.class, "probe",
                "probe(Ljava/lang/String;ILcom/braroro/app/core/SocksHealthProbeTarget;I)Lcom/braroro/app/core/SocksHealthProbeResult;",
                0, 0);
        this.legs = legs;
        // The timeouts and the retry delay are fixed values, not constructor parameters.
        this.connectTimeoutMs = 5000L;
        this.idleTimeoutMs = 15000L;
        this.readTimeoutMs = 4000;
        this.maxConcurrent = maxConcurrent;
        this.handshakeTimeoutMs = 10000;
        this.retryDelayMs = 3000;
        this.balancer = balancer;
        this.probe = probe;
        this.statsListener = statsListener;
        this.reporter = reporter;
        // Checked after the balancer is built. E.g. two legs that both have id "a" pass the size
        // check, but toSet leaves one id and the second check throws.
        if (legs.size() != 2) {
            throw new IllegalArgumentException("Load Balance requires exactly 2 legs.");
        }
        ArrayList<String> ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(legs, 10));
        for (LoadBalanceLeg item : legs) {
            ids.add(item.id);
        }
        if (CollectionsKt.toSet(ids).size() != 2) {
            throw new IllegalArgumentException("Leg ids must be unique.");
        }
        this.running = new AtomicBoolean(false);
        int statesCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(this.legs, 10));
        // mapCapacity turns the expected size into a table capacity, and 16 is the floor; with two
        // legs the floor applies.
        LinkedHashMap<String, GatewayCounters> states = new LinkedHashMap<>(statesCapacity < 16 ? 16 : statesCapacity);
        // Insertion order is kept, so snapshot lists the legs in the order they were passed in.
        for (LoadBalanceLeg leg : this.legs) {
            states.put(leg.id, new GatewayCounters());
        }
        this.legStates = states;
        int byIdCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(this.legs, 10));
        LinkedHashMap<String, LoadBalanceLeg> byId = new LinkedHashMap<>(byIdCapacity >= 16 ? byIdCapacity : 16);
        for (LoadBalanceLeg leg : this.legs) {
            byId.put(leg.id, leg);
        }
        this.legsById = byId;
        int permits = this.maxConcurrent;
        // A maxConcurrent of 0 or below still yields a semaphore with 1 permit.
        this.connectionPermits = new Semaphore(permits < 1 ? 1 : permits);
        // A concurrent set, because the accept loop, client tasks, relay code and close add and
        // remove entries from different threads.
        this.closeables = Collections.newSetFromMap(new ConcurrentHashMap<>());
        // Starts at 0 and is compared with System.nanoTime values in reportStats.
        this.lastReportNanos = new AtomicLong(0L);
    }

    /**
     * Writes a SOCKS5 reply: version 5, the reply code, a reserved 0, the address type, the
     * address bytes and the port. A host that does not resolve is sent as the four zero bytes of
     * 0.0.0.0.
     */
    public static void writeReply(BufferedOutputStream output, int rep, String boundHost, int boundPort) throws IOException {
        byte[] address;
        try {
            address = InetAddress.getByName(boundHost).getAddress();
        } catch (Throwable e) {
            address = new byte[]{0, 0, 0, 0};
        }
        // Address type 4 when the resolved address has 16 bytes (IPv6), otherwise 1 (IPv4).
        output.write(new byte[]{5, (byte) rep, 0, (byte) (address.length == 16 ? 4 : 1)});
        output.write(address);
        // The port goes out high byte first; e.g. 1080 is written as 4 then 56.
        output.write((boundPort >>> 8) & 255);
        output.write(boundPort & 255);
        output.flush();
    }

    /**
     * Copies until read returns -1. The running flag is checked only between reads, so a blocked
     * read ends only when the stream or socket closes. Each chunk is flushed at once and added to
     * counter only after it is written, so a failed write is not counted.
     */
    public final void copyStream(InputStream input, OutputStream output, AtomicLong counter) throws IOException {
        byte[] buffer = new byte[16384];
        while (running.get()) {
            int read = input.read(buffer);
            if (read >= 0) {
                output.write(buffer, 0, read);
                output.flush();
                counter.addAndGet(read);
            } else {
                return;
            }
        }
    }

    /**
     * Serves one device connection from the greeting to the end of the relay; after a return or a
     * throw, closing the client socket is left to the caller.
     */
    public final void handleClient(Socket client) throws IOException, InterruptedException {
        DataInputStream input = new DataInputStream(new BufferedInputStream(client.getInputStream()));
        BufferedOutputStream output = new BufferedOutputStream(client.getOutputStream());
        // A first byte other than 5 ends the session without any reply.
        if (input.readUnsignedByte() != 5) {
            return;
        }
        int methodCount = input.readUnsignedByte();
        byte[] methods = new byte[methodCount];
        input.readFully(methods);
        // Only method 0 (no authentication) is accepted. The first match handles the whole request
        // and returns; if no offered method is 0, the loop ends and the refusal below is sent.
        for (int index = 0; index < methodCount; index++) {
            if ((methods[index] & 255) != 0) {
                continue;
            }
            output.write(new byte[]{5, 0});
            output.flush();
            if (input.readUnsignedByte() != 5) {
                return;
            }
            // The request header is version, command, a reserved byte that is read and ignored,
            // then the address type.
            int command = input.readUnsignedByte();
            input.readUnsignedByte();
            String host;
            // Type 1 is 4 IPv4 bytes, 3 is a length byte followed by a domain name, and 4 is 16
            // IPv6 bytes; any other type throws IOException and no reply is written.
            switch (input.readUnsignedByte()) {
                case 1 -> {
                    byte[] bytes = new byte[4];
                    input.readFully(bytes);
                    host = InetAddress.getByAddress(bytes).getHostAddress();
                }
                case 3 -> {
                    byte[] bytes = new byte[input.readUnsignedByte()];
                    input.readFully(bytes);
                    // Domain names are decoded as UTF-8 and passed on as text without being
                    // resolved here.
                    host = new String(bytes, Charsets.UTF_8);
                }
                case 4 -> {
                    byte[] bytes = new byte[16];
                    input.readFully(bytes);
                    host = InetAddress.getByAddress(bytes).getHostAddress();
                }
                default -> throw new IOException("Unsupported SOCKS address type.");
            }
            // The port is big-endian; e.g. bytes 1 and 187 give 256 + 187 = 443.
            Integer targetPort = (input.readUnsignedByte() << 8) | input.readUnsignedByte();
            Pair<String, Integer> target = new Pair<>(host, targetPort);
            LinkedHashMap<String, GatewayCounters> legStates = this.legStates;
            LinkedHashMap<String, LoadBalanceLeg> legsById = this.legsById;
            List<LoadBalanceLeg> legs = this.legs;
            // Legs that already failed for this request. It is passed to selectLeg on each try and
            // replaced by a larger copy after every failure.
            Set excluded = EmptySet.INSTANCE;
            LoadBalancer balancer = this.balancer;
            Set<Closeable> closeables = this.closeables;
            // Command 1 (CONNECT) takes the TCP path below and 3 (UDP ASSOCIATE) the branch here;
            // any other command gets reply code 7 and ends.
            if (command != 1) {
                if (command != 3) {
                    writeReply(output, 7, "0.0.0.0", 0);
                    return;
                }
                // UDP ASSOCIATE: try each leg once until one yields a working association.
                int legCount = legs.size();
                // At most one try per leg, so two tries in total.
                int attempt = 0;
                LegAssociation association;
                while (true) {
                    if (attempt >= legCount) {
                        association = null;
                        break;
                    }
                    // openConnectionsOf lets the balancer read each leg's current load when
                    // choosing.
                    String legId = balancer.selectLeg(excluded, (Function1<String, Integer>) this::openConnectionsOf);
                    LoadBalanceLeg leg = MapsKt.getValue(legsById, legId);
                    // A null endpoint is treated like a failed open: the leg is recorded as failed
                    // and excluded.
                    Pair<String, Integer> endpoint = (Pair<String, Integer>) leg.endpoint.invoke();
                    SocksUdpAssociation udp;
                    if (endpoint != null) {
                        String endpointHost = endpoint.getFirst();
                        int endpointPort = ((Number) endpoint.getSecond()).intValue();
                        try {
                            // Takes the port first and the host second; any exception counts as a
                            // failure of this leg.
                            udp = SocksTunnelClient.openSocksUdpAssociation(endpointPort, endpointHost);
                        } catch (Throwable e) {
                            udp = null;
                        }
                    } else {
                        udp = null;
                    }
                    if (udp == null) {
                        balancer.recordOutcome(legId, false);
                        // A new set holding the old entries plus this leg; the starting EmptySet
                        // is never modified.
                        LinkedHashSet next = new LinkedHashSet(MapsKt.mapCapacity(excluded.size() + 1));
                        next.addAll(excluded);
                        next.add(legId);
                        attempt++;
                        excluded = next;
                        continue;
                    }
                    balancer.recordOutcome(legId, true);
                    if (endpoint == null) {
                        throw new IllegalArgumentException("Required value was null.");
                    }
                    association = new LegAssociation(leg, endpoint.getFirst(), udp);
                    break;
                }
                // Every leg failed, so the device gets reply code 4 and the session ends.
                if (association == null) {
                    writeReply(output, 4, "0.0.0.0", 0);
                    return;
                }
                LoadBalanceLeg leg = association.leg;
                String upstreamHost = association.upstreamHost;
                SocksUdpAssociation upstream = association.association;
                InetSocketAddress relayAddress = upstream.relayAddress;
                // The UDP path uses the leg's byte counters but never changes activeDevices, so
                // associations do not add to openConnectionsOf.
                GatewayCounters counters = MapsKt.getValue(legStates, leg.id);
                try {
                    // clientSide receives the device's datagrams and upstreamSide talks to the
                    // upstream relay. Both are registered in closeables so close can end a blocked
                    // receive.
                    DatagramSocket clientSide = new DatagramSocket(null);
                    DatagramSocket upstreamSide = new DatagramSocket(null);
                    closeables.add(clientSide);
                    closeables.add(upstreamSide);
                    try {
                        clientSide.setReuseAddress(true);
                        clientSide.bind(new InetSocketAddress(InetAddress.getByName(""), 0));
                        // Binds to an ephemeral port on the wildcard address.
                        upstreamSide.bind(new InetSocketAddress(0));
                        // A wildcard relay address means "same host as the upstream server".
                        InetAddress relayHost = relayAddress.getAddress();
                        InetSocketAddress destination = (relayHost == null || !relayHost.isAnyLocalAddress()) ? relayAddress : null;
                        if (destination == null) {
                            destination = new InetSocketAddress(upstreamHost, relayAddress.getPort());
                        }
                        // Connecting fixes the peer, so sends on upstreamSide need no address and
                        // only that relay's datagrams are received.
                        upstreamSide.connect(destination);
                        String localHost = client.getLocalAddress().getHostAddress();
                        // Tells the device to send its datagrams to clientSide's port on the local
                        // address it used to reach this gateway.
                        writeReply(output, 0, localHost != null ? localHost : "0.0.0.0", clientSide.getLocalPort());
                        client.setSoTimeout(1000);
                        AtomicBoolean stop = new AtomicBoolean(false);
                        // One-slot holder for the pinned device address, shared with UdpRelayTask;
                        // relayUdp fills it while holding a lock on the array.
                        InetSocketAddress[] clientRef = new InetSocketAddress[1];
                        Executor executor = this.executor;
                        // With no executor (before start or after close), no helper task runs and
                        // only relayUdp forwards traffic.
                        if (executor != null) {
                            executor.execute(new UdpRelayTask(this, upstreamSide, clientSide, clientRef, stop, counters));
                        }
                        Executor watcher = this.executor;
                        if (watcher != null) {
                            // The second task gets the stop flag, the control input and both
                            // datagram sockets.
                            watcher.execute(new ConnectionPump(this, stop, input, clientSide, upstreamSide, 2));
                        }
                        // Blocks this thread until stop is set, the gateway stops, the control
                        // socket closes or clientSide is closed.
                        relayUdp(client, clientSide, upstreamSide, clientRef, stop, counters);
                    } finally {
                        closeables.remove(clientSide);
                        closeables.remove(upstreamSide);
                        try {
                            clientSide.close();
                        } catch (Throwable e) {
                            // ignored
                        }
                        try {
                            upstreamSide.close();
                        } catch (Throwable e) {
                            // ignored
                        }
                        reportStats(false);
                    }
                } catch (Throwable e) {
                    // On failure the association is closed with the original error passed along,
                    // and the error is rethrown; on a normal exit it is closed below.
                    TunnelHelpers.closeSafely(upstream, e);
                    throw e;
                }
                upstream.close();
                return;
            }
            // Opens an upstream socket to target through whichever leg it is invoked with.
            LegConnector legConnector = new LegConnector(this, 3, target);
            int legCount = legs.size();
            int attempt = 0;
            Pair<LoadBalanceLeg, Socket> connected;
            while (true) {
                if (attempt >= legCount) {
                    connected = null;
                    break;
                }
                Set tried = excluded;
                String legId = balancer.selectLeg(tried, (Function1<String, Integer>) this::openConnectionsOf);
                LoadBalanceLeg leg = MapsKt.getValue(legsById, legId);
                // Counts opens in progress on this leg so concurrent requests see its load during
                // the connect. The finally decrements it even when the connect throws.
                AtomicInteger connecting = MapsKt.getValue(legStates, legId).activeConnections;
                connecting.incrementAndGet();
                Socket upstreamSocket;
                try {
                    // A thrown exception is treated like a null socket: the leg is recorded as
                    // failed and excluded for the next try.
                    upstreamSocket = (Socket) legConnector.invoke(leg);
                } catch (Throwable e) {
                    upstreamSocket = null;
                } finally {
                    connecting.decrementAndGet();
                }
                if (upstreamSocket != null) {
                    balancer.recordOutcome(legId, true);
                    connected = new Pair<>(leg, upstreamSocket);
                    break;
                }
                balancer.recordOutcome(legId, false);
                LinkedHashSet next = new LinkedHashSet(MapsKt.mapCapacity(tried.size() + 1));
                excluded = next;
                next.addAll(tried);
                next.add(legId);
                attempt++;
            }
            if (connected == null) {
                writeReply(output, 4, "0.0.0.0", 0);
                return;
            }
            LoadBalanceLeg leg = connected.getFirst();
            Socket upstreamSocket = connected.getSecond();
            GatewayCounters counters = MapsKt.getValue(legStates, leg.id);
            AtomicInteger activeDevices = counters.activeDevices;
            // Counted as a device on this leg for the whole relay and decremented in the finally,
            // so openConnectionsOf includes it.
            activeDevices.incrementAndGet();
            try {
                // Registered so close can shut the upstream socket and end the relay.
                closeables.add(upstreamSocket);
                try {
                    writeReply(output, 0, "0.0.0.0", 0);
                    // 0 disables the read timeout for the relay, so an idle device connection is
                    // not cut by a timeout.
                    client.setSoTimeout(0);
                    relayTcp(client, upstreamSocket, input, counters);
                } finally {
                    closeables.remove(upstreamSocket);
                    activeDevices.decrementAndGet();
                    reportStats(false);
                }
            } catch (Throwable e) {
                // The same close-then-rethrow pattern as the UDP branch; on a normal exit the
                // socket is closed below.
                TunnelHelpers.closeSafely(upstreamSocket, e);
                throw e;
            }
            upstreamSocket.close();
            return;
        }
        // No offered method was 0, so the reply is 5 and 0xFF (written as -1), meaning no
        // acceptable method.
        output.write(new byte[]{5, -1});
        output.flush();
    }

    /**
     * Each counter is read on its own, so one leg's figures are not taken at a single instant;
     * legs appear in constructor order.
     */
    public final LoadBalanceGatewayMetrics snapshot() {
        LinkedHashMap<String, GatewayCounters> states = this.legStates;
        LinkedHashMap<String, LoadBalanceLegMetrics> metrics = new LinkedHashMap<>(MapsKt.mapCapacity(states.size()));
        for (Map.Entry<String, GatewayCounters> entry : states.entrySet()) {
            String legId = entry.getKey();
            GatewayCounters counters = entry.getValue();
            LoadBalanceLegMetrics legMetrics = new LoadBalanceLegMetrics(counters.activeDevices.get(), counters.uploadBytes.get(), counters.downloadBytes.get());
            metrics.put(legId, legMetrics);
        }
        return new LoadBalanceGatewayMetrics(metrics);
    }

    /**
     * Listens on a free port of 127.0.0.1 and hands each accepted client to handleClient on the
     * executor. Returns the port; close stops it.
     */
    public final int start() throws IOException {
        // Port 0 lets the OS pick a free port; the backlog is 50.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The cached pool runs the accept loop, each client and every relay helper task.
        ExecutorService pool = java.util.concurrent.Executors.newCachedThreadPool();
        this.serverSocket = server;
        this.executor = pool;
        // Set before the accept task is submitted, otherwise its loop would exit at once.
        this.running.set(true);
        pool.execute(() -> {
            while (this.running.get()) {
                Socket client;
                try {
                    // accept fails once close shuts the server socket, and that ends the loop.
                    client = server.accept();
                } catch (IOException e) {
                    return;
                }
                // Registered before the client task starts so close can reach it at any point. The
                // task unregisters and closes it whatever handleClient does.
                closeables.add(client);
                pool.execute(() -> {
                    try {
                        handleClient(client);
                    } catch (Throwable ignored) {
                        // One client's failure ends only that client.
                    } finally {
                        closeables.remove(client);
                        try {
                            client.close();
                        } catch (IOException ignored) {
                        }
                    }
                });
            }
        });
        return server.getLocalPort();
    }

    @Override
    public final void close() {
        // Only the first call after start goes on; repeated calls, or a call before start, do
        // nothing.
        if (!this.running.compareAndSet(true, false)) {
            return;
        }
        try {
            ServerSocket serverSocket = this.serverSocket;
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Throwable th) {
            // ignored
        }
        this.serverSocket = null;
        // A copy is taken first, since client tasks remove entries while this loop closes them.
        List<Closeable> toClose = new ArrayList<>(this.closeables);
        for (Closeable closeable : toClose) {
            try {
                closeable.close();
            } catch (Throwable th2) {
                // ignored
            }
        }
        this.closeables.clear();
        ExecutorService executorService = this.executor;
        if (executorService != null) {
            // shutdownNow interrupts tasks still running, such as relayTcp waiting on its latch.
            executorService.shutdownNow();
        }
        this.executor = null;
        // Forced, so a final snapshot is published regardless of the 500 ms interval.
        reportStats(true);
    }

    /** Publishes a snapshot at most every 500 ms unless forced. */
    public final void reportStats(boolean force) {
        long now = System.nanoTime();
        long last = this.lastReportNanos.get();
        // E.g. with last at 1,000,000,000 ns, a call at 1,400,000,000 ns is only 0.4 s later and
        // sends nothing; a call at 1,600,000,000 ns is 0.6 s later and passes.
        if (force || now - last >= 500000000L) {
            // When several threads pass the check at once, only the one whose compareAndSet
            // succeeds publishes; a forced call goes on even if it loses.
            if (!this.lastReportNanos.compareAndSet(last, now) && !force) {
                return;
            }
            if (force) {
                this.lastReportNanos.set(now);
            }
            this.statsListener.invoke(snapshot());
        }
    }

    /**
     * Copies device-to-upstream on the calling thread while a ConnectionPump task on the executor
     * gets the latch, both sockets and the counters.
     */
    public final void relayTcp(Socket client, Socket target, DataInputStream fromClient, GatewayCounters counters) throws IOException, InterruptedException {
        CountDownLatch closed = new CountDownLatch(1);
        Executor executor = this.executor;
        if (executor != null) {
            executor.execute(new ConnectionPump(this, closed, target, client, counters, 3));
        }
        try {
            OutputStream output = target.getOutputStream();
            copyStream(fromClient, output, counters.uploadBytes);
        } finally {
            try {
                // Half-closes toward upstream so it sees the end of data while the socket can
                // still receive the rest of the response.
                target.shutdownOutput();
            } catch (Throwable th) {
                // ignored
            }
            // Waits up to 30 s for the latch. The latch is handed only to the pump task, so with
            // no executor the wait lasts the full 30 s.
            closed.await(30L, TimeUnit.SECONDS);
            reportStats(false);
        }
    }

    /**
     * Forwards SOCKS5 UDP datagrams from the device to the upstream relay. Only packets from the
     * control connection's host are accepted, and the first sender address is pinned.
     */
    public final void relayUdp(Socket tcpControl, DatagramSocket clientSide, DatagramSocket upstreamSide, InetSocketAddress[] clientRef, AtomicBoolean stop, GatewayCounters counters) throws IOException {
        // One 65535-byte buffer, the largest UDP payload, reused for every receive.
        byte[] buffer = new byte[65535];
        while (this.running.get() && !stop.get() && !tcpControl.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, 65535);
            try {
                // A SocketException, such as when the socket is closed, ends the loop; other I/O
                // errors propagate.
                clientSide.receive(packet);
            } catch (SocketException e) {
                return;
            }
            // Datagrams from any host other than the control connection's peer are dropped
            // silently.
            if (Intrinsics.areEqual(packet.getAddress(), tcpControl.getInetAddress())) {
                byte[] data = packet.getData();
                int length = packet.getLength();
                // The SOCKS5 UDP header starts with two reserved zero bytes and a fragment number,
                // so fragmented datagrams are dropped. 10 is the smallest header, the one with an
                // IPv4 address.
                if (length >= 10 && data[0] == 0 && data[1] == 0 && data[2] == 0) {
                    int addressType = data[3] & 255;
                    // headerLength starts as the address size: 4 for IPv4, 16 for IPv6, or the
                    // length byte plus the name for a domain. Other types are skipped. Adding 6
                    // covers the 4 fixed bytes and the 2-byte port.
                    int headerLength = 4;
                    if (addressType != 1) {
                        if (addressType != 3) {
                            if (addressType != 4) {
                                continue;
                            }
                            headerLength = 16;
                        } else {
                            if (length <= 4) {
                                continue;
                            }
                            headerLength = (data[4] & 255) + 1;
                        }
                    }
                    // E.g. a 5-byte domain needs 6 + 6 = 12 header bytes and IPv6 needs 22;
                    // shorter datagrams are dropped.
                    headerLength += 6;
                    if (length >= headerLength) {
                        // The first valid sender is pinned, so later datagrams from another port
                        // on the same host are dropped.
                        InetSocketAddress sender = new InetSocketAddress(packet.getAddress(), packet.getPort());
                        boolean allow;
                        synchronized (clientRef) {
                            if (clientRef[0] == null) {
                                clientRef[0] = sender;
                            }
                            allow = Intrinsics.areEqual(clientRef[0], sender);
                        }
                        if (allow) {
                            // The whole datagram, SOCKS header included, goes unchanged to the
                            // connected upstream relay, and its full length counts as upload.
                            upstreamSide.send(new DatagramPacket(packet.getData(), packet.getLength()));
                            counters.uploadBytes.addAndGet(packet.getLength());
                            reportStats(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Connections a leg carries now: device connections relaying through it and upstream
     * connections still being opened on it (what LEAST_CONNECTIONS compares). 0 for an unknown leg.
     */
    public final int openConnectionsOf(String legId) {
        GatewayCounters counters = this.legStates.get(legId);
        return counters != null ? counters.activeConnections.get() + counters.activeDevices.get() : 0;
    }

    /**
     * Upload plus download across all legs; each counter is read separately, so the sum is not a
     * single-instant total.
     */
    public final long totalBytes() {
        Iterator<GatewayCounters> iterator = this.legStates.values().iterator();
        long sum = 0L;
        while (iterator.hasNext()) {
            GatewayCounters counters = iterator.next();
            long upload = counters.uploadBytes.get();
            sum += counters.downloadBytes.get() + upload;
        }
        return sum;
    }
}
