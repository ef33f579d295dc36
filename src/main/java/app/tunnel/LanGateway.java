/*
 * Runs a LAN-facing gateway that listens on two fixed TCP ports of every interface and accepts
 * only local-network clients. A shared semaphore caps total connections, and each address is also
 * capped at 48, with the least recently active connection evicted to make room. Accepted sockets
 * are registered in shared maps and sets and then handed to pool tasks, which use the relay
 * helpers to copy TCP bytes or SOCKS5 UDP datagrams while counting bytes up and down. start must
 * run first. close stops the listeners, closes every registered resource, stops the pool and
 * publishes a final status. Status updates are throttled to one per 500 ms unless forced.
 */
package app.tunnel;

import app.diagnostics2.LambdaDispatcher;
import app.home.HomeActionCallback;
import app.service.coroutine.SocketProtector;
import app.ui.binding.ResultUtils;
import kotlin.jvm.functions.Function1;
import app.callback.DialogCallback;
import kotlin.Pair;
import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;
import java.util.Iterator;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class LanGateway implements Closeable {
  public static final byte[] CRLF;
  public static final byte[] CRLF_CRLF;

  static { CRLF = new byte[]{13, 10}; CRLF_CRLF = new byte[]{13, 10, 13, 10}; }

  /**
   * Global connection cap. A slot is taken in acceptLoop before a client is registered.
   */
  public final Semaphore connectionSlots;
  /**
   * Receives a LanGatewayMetrics snapshot from publishStatus.
   */
  public final Function1 statusListener;
  public final AtomicBoolean running;
  public final AtomicInteger connectionCount;

  /**
   * Maps each accepted socket to its state, whose lastActivity time decides which connection
   * evictOldestConnection closes.
   */
  public final ConcurrentHashMap<Socket, ConnectionState2> activeConnections;
  /**
   * Everything in this set is closed by close(). The set is backed by a ConcurrentHashMap so
   * accept and worker threads can update it together.
   */
  public final Set<Closeable> closeables;
  /**
   * nanoTime of the last published status, used to throttle unforced publishes.
   */
  public final AtomicLong lastStatusNanos;

  public final int socksPort;

  public final AtomicLong bytesDown;
  public final AtomicLong bytesUp;
  public final String upstreamHost;

  /**
   * Open connection count per client address. Its size is reported as the number of distinct
   * clients.
   */
  public final ConcurrentHashMap<InetAddress, Integer> connectionsPerAddress;
  /**
   * Created by start and cleared by close, like the two listener fields below.
   */
  public ExecutorService executor;
  public ServerSocket tcpServer;
  public ServerSocket udpServer;

  public LanGateway(String upstreamHost, int socksPort, int maxConnections, Function1 statusCallback) {
    Intrinsics.checkNotNullParameter(upstreamHost, "upstreamHost");
    this.upstreamHost = upstreamHost;
    this.socksPort = socksPort;
    this.statusListener = statusCallback;
    this.running = new AtomicBoolean(false);
    this.connectionCount = new AtomicInteger(0);
    this.connectionsPerAddress = new ConcurrentHashMap<>();
    this.bytesUp = new AtomicLong(0);
    this.bytesDown = new AtomicLong(0);
    this.lastStatusNanos = new AtomicLong(0);
    // A maxConnections below 1 still gives one slot. For example, 0 becomes a semaphore with 1
    // permit.
    this.connectionSlots = new Semaphore(maxConnections < 1 ? 1 : maxConnections);
    this.activeConnections = new ConcurrentHashMap<>();
    this.closeables = Collections.newSetFromMap(new ConcurrentHashMap<Closeable, Boolean>());
  }

  // Accepts "host", "host:port", "[v6]" and "[v6]:port"; returns null when host or port is unusable.
  public static Pair parseEndpoint(int port, String value) {
    String trimmed = StringsKt.trim((CharSequence) value).toString();
    if (StringsKt.startsWith(trimmed, "[", false)) {
      int closing = trimmed.indexOf(']');
      // closing must be past index 1, so "[]" with an empty host is rejected.
      if (closing > 1) {
        String host = trimmed.substring(1, closing);
        String rest = trimmed.substring(closing + 1);
        // "[::1]:443" leaves ":443" and port 443. With "[::1]" the rest is empty, the parse yields
        // null, and the default port is kept.
        Integer parsedPort = StringsKt.toIntOrNull(StringsKt.removePrefix(rest, ":"));
        if (parsedPort != null) {
          port = parsedPort;
        }
        if (1 <= port && port < 65536) {
          return new Pair(host, Integer.valueOf(port));
        }
      }
    } else {
      int colon = trimmed.lastIndexOf(':');
      // A port is split off only when there is exactly one colon that is not at the start. A bare
      // IPv6 literal such as "::1" therefore stays whole as the host with the default port, while
      // "host:" yields a null port and the method returns null.
      boolean hasPort = colon > 0 && trimmed.indexOf(':') == colon;
      String host = hasPort ? trimmed.substring(0, colon) : trimmed;
      Integer parsedPort = hasPort ? StringsKt.toIntOrNull(trimmed.substring(colon + 1)) : Integer.valueOf(port);
      if (!StringsKt.isBlank(host) && parsedPort != null && 1 <= parsedPort && parsedPort <= 65535) {
        return new Pair(host, parsedPort);
      }
    }
    return null;
  }

  /**
   * Sends a fixed 400 response with an empty body and Connection: close, flushed at once.
   */
  public static void writeBadRequest(BufferedOutputStream stream) throws IOException {
    Charset charset = StandardCharsets.US_ASCII;
    byte[] response = "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(charset);
    stream.write(response);
    stream.flush();
  }

  // SOCKS5 reply; an unresolvable bind host is sent as 0.0.0.0.
  public static void writeSocksConnectRequest(BufferedOutputStream stream, int replyCode, String bindHost, int bindPort) throws IOException {
    Object address;
    try {
      // getByName may perform a DNS lookup when bindHost is not a literal address.
      address = InetAddress.getByName(bindHost).getAddress();
    } catch (Throwable th) {
      address = ResultUtils.createFailure(th);
    }
    byte[] addressBytes = (byte[]) (ResultUtils.exceptionOrNull(address) != null ? new byte[]{0, 0, 0, 0} : address);
    stream.write(new byte[]{5, (byte) replyCode, 0, addressBytes.length == 16 ? (byte) 4 : (byte) 1});
    stream.write(addressBytes);
    // The port goes out big-endian: 1080 is 0x0438, so 4 and then 56.
    stream.write(bindPort >>> 8 & 0xff);
    stream.write(bindPort & 0xff);
    stream.flush();
  }

  /**
   * Serves one listening socket until the gateway stops. It filters, rate-limits and registers
   * each client, then hands the client to a pool task.
   */
  public final void acceptLoop(ServerSocket serverSocket, DialogCallback statusListener) {
    while (LanGateway.this.running.get()) {
        Socket client;
        // When accept fails after a stop or on a closed server, the loop ends. Other failures
        // pause 200 ms so a persistent error does not spin the thread.
        try { client = serverSocket.accept(); } catch (Exception e) { if (!LanGateway.this.running.get() || serverSocket.isClosed()) break; try { Thread.sleep(200L); } catch (Throwable th) { ResultUtils.createFailure(th); } continue; }

        InetAddress addr = client.getInetAddress();
        Intrinsics.checkNotNullExpressionValue(addr, "getInetAddress(...)");

        // Only clients from the local network are served.
        boolean isAllowed = false;
        // Loopback, 169.254/fe80 link-local and 10/172.16/192.168 site-local addresses pass
        // directly. Other IPv6 addresses pass only when they are in fc00::/7, where for example
        // fd00:: gives 0xfd & 0xfe = 0xfc.
        if (addr.isLoopbackAddress() || addr.isLinkLocalAddress() || addr.isSiteLocalAddress()) {
            isAllowed = true;
        } else if (addr instanceof Inet6Address) {
            byte[] addressBytes = addr.getAddress();
            Intrinsics.checkNotNullExpressionValue(addressBytes, "getAddress(...)");
            Byte firstByte = addressBytes.length == 0 ? null : addressBytes[0];
            // IPv6 unique local range fc00::/7
            if (firstByte != null && (firstByte & 0xfe) == 252) isAllowed = true;
        }

        if (!isAllowed) { try { client.close(); } catch (Throwable th) { ResultUtils.createFailure(th); } continue; }

        InetAddress addressToLimitOn = client.getInetAddress();
        Intrinsics.checkNotNullExpressionValue(addressToLimitOn, "getInetAddress(...)");
        Semaphore slots = LanGateway.this.connectionSlots;
        Integer count = (Integer)LanGateway.this.connectionsPerAddress.get(addressToLimitOn);

        boolean acquired = false;
        int connCount = count != null ? count.intValue() : 0;
        // At 48 or more connections from this address, one of its own connections must be evicted,
        // or the client is refused. After that a global slot is tried at once. If none is free,
        // the oldest matching connection anywhere is evicted and the loop waits up to 250 ms for a
        // slot, with an interrupt counting as no slot.
        if (connCount >= 48 && !evictOldestConnection(addressToLimitOn)) { acquired = false; } else {
            if (slots.tryAcquire()) { acquired = true; }
            else if (!evictOldestConnection(null)) { acquired = false; }
            else {
                Object obj; try { obj = slots.tryAcquire(250L, TimeUnit.MILLISECONDS); } catch (Throwable th) { obj = ResultUtils.createFailure(th); }
                Boolean hasSlot = Boolean.FALSE;
                if (obj instanceof Result.Failure) obj = hasSlot;
                acquired = ((Boolean)obj).booleanValue();
            }
        }
        if (!acquired) { try { client.close(); } catch (Throwable th) { ResultUtils.createFailure(th); } continue; }

        boolean protectOk = true;
        // The socket is protected only when both TunnelHelpers dispatchers are set. A failed
        // protect returns the slot that was just taken before the client is dropped.
        if (TunnelHelpers.primaryDispatcher != null && TunnelHelpers.fallbackDispatcher != null) {
            SocketProtector protector = TunnelHelpers.primaryDispatcher;
            protectOk = protector != null && protector.protect(client);
        }
        if (!protectOk) { LanGateway.this.connectionSlots.release(); try { client.close(); continue; } catch (Throwable th) { ResultUtils.createFailure(th); continue; } }

        // Registration happens before the task is submitted, so close() and eviction can already
        // reach this socket.
        Collection collection = LanGateway.this.closeables;
        Intrinsics.checkNotNullExpressionValue(collection, "closeables");
        collection.add(client);

        InetAddress clientAddr = client.getInetAddress();
        LanGateway.this.activeConnections.put(client, new ConnectionState2(clientAddr, client));

        // The count, the per-address tally and a forced status publish keep the metrics in step
        // with each new client.
        LanGateway.this.connectionCount.incrementAndGet();
        LanGateway.this.connectionsPerAddress.merge(clientAddr, Integer.valueOf(1), Integer::sum);
        LanGateway.this.publishStatus(true);

        HomeActionCallback homeActionCallback = new HomeActionCallback(LanGateway.this, client, clientAddr, 2);
        // If the pool rejects the task, for example after shutdownNow, the callback handed to the
        // task runs directly and this accept loop ends.
        try { Executor exec = LanGateway.this.executor; if (exec != null) { exec.execute(new TaskRunner(client, statusListener, homeActionCallback)); } }
        catch (RejectedExecutionException e) { homeActionCallback.invoke(); return; }
    }
  }

  /**
   * Copies input to output in 16 KiB blocks until end of stream or gateway stop. Each block is
   * flushed, added to counter and stamped on the client's lastActivity so eviction sees the
   * connection as busy. The running flag is checked only between reads, so a blocked read
   * continues until its socket closes.
   */
  public final void pumpBytes(InputStream input, OutputStream output, AtomicLong counter, Socket client) throws IOException {
    byte[] buffer = new byte[16384];

    while (this.running.get()) {
      int read = input.read(buffer);
      if (read < 0) {
        break;
      }

      output.write(buffer, 0, read);
      output.flush();
      counter.addAndGet((long)read);
      if (client != null) {
        ConnectionState2 state = this.activeConnections.get(client);
        if (state != null) {
          state.lastActivity.lazySet(System.nanoTime());
        }
      }
    }

  }

  // Closes the least recently active matching connection; returns false when there is none.
  public final boolean evictOldestConnection(InetAddress address) {
    long now = System.nanoTime();
    Collection values = this.activeConnections.values();
    Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
    Sequence all = CollectionsKt.asSequence(values);
    Sequence sameAddress = SequencesKt.filter(all, new LambdaDispatcher(1, address));
    Sequence stale = SequencesKt.filter(sameAddress, new StaleEntryPredicate(now, this));
    Iterator iterator = stale.iterator();

    ConnectionState2 oldest;
    if (!iterator.hasNext()) {
      oldest = null;
    } else {
      oldest = (ConnectionState2) iterator.next();
      if (iterator.hasNext()) {
        // Keeps the candidate with the smallest lastActivity. Times 100, 40 and 70 select 40, and
        // ties keep the earlier one.
        long oldestActivity = oldest.lastActivity.get();
        do {
          ConnectionState2 candidate = (ConnectionState2) iterator.next();
          long activity = candidate.lastActivity.get();
          if (oldestActivity > activity) {
            oldest = candidate;
            oldestActivity = activity;
          }
        } while (iterator.hasNext());
      }
    }

    if (oldest == null) {
      return false;
    }

    try {
      // Only the socket is closed. This method leaves the map entry and all counters unchanged.
      oldest.socket.close();
    } catch (Throwable th) {
      ResultUtils.createFailure(th);
    }

    return true;
  }

  /**
   * An unforced call publishes only when at least 500 ms have passed and its compare-and-set wins,
   * so racing threads publish once. For example, with the last publish at 0 ms, a call at 300 ms
   * does nothing and one at 600 ms publishes and records 600 ms. A forced call always publishes
   * and resets the time.
   */
  public final void publishStatus(boolean force) {
    long now = System.nanoTime();
    AtomicLong last = this.lastStatusNanos;
    long previous = last.get();
    if ((force || now - previous >= 500_000_000L) && (last.compareAndSet(previous, now) || force)) {
      if (force) {
        last.set(now);
      }

      this.statusListener.invoke(new LanGatewayMetrics(
          this.connectionsPerAddress.size(),
          this.connectionCount.get(),
          this.bytesUp.get(),
          this.bytesDown.get()
      ));
    }
  }

  /**
   * Starts a RelayTask on the pool with the latch, then copies client bytes to upstream on this
   * thread, counting them in bytesUp.
   */
  public final void relayTcp(Socket client, Socket upstream, FilterInputStream clientInput) throws IOException, InterruptedException {
    CountDownLatch done = new CountDownLatch(1);

    Executor exec = this.executor;
    if (exec != null) {
      exec.execute(new RelayTask(this, done, upstream, client, 0));
    }

    try {
      OutputStream upstreamOutput = upstream.getOutputStream();
      Intrinsics.checkNotNullExpressionValue(upstreamOutput, "getOutputStream(...)");
      this.pumpBytes(clientInput, upstreamOutput, this.bytesUp, client);
    } finally {
      try {
        // Half-closing upstream output signals end of request data while the upstream side can
        // still read its reply.
        upstream.shutdownOutput();
      } catch (Throwable th) {
        ResultUtils.createFailure(th);
      }

      // Waits at most 30 s for the latch given to the relay task, then throttles a status publish.
      // An interrupt here propagates as InterruptedException.
      done.await(30L, TimeUnit.SECONDS);
      this.publishStatus(false);
    }
  }

  /**
   * The unchecked cast to a type variable is erased, so any Throwable, checked ones included, is
   * rethrown unchanged without being declared.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }

  /**
   * Forwards SOCKS5 UDP datagrams from the client side to upstream until the gateway stops, the
   * shared stopped flag is set or the control connection closes.
   */
  public final void relayUdp(Socket control, DatagramSocket clientSide, DatagramSocket upstreamSide, InetSocketAddress[] clientEndpoint, AtomicBoolean stopped) throws IOException {
    byte[] buffer = new byte[65535];

    do {
      if (!this.running.get() || stopped.get() || control.isClosed()) {
        return;
      }

      DatagramPacket packet = new DatagramPacket(buffer, 65535);

      try {
        // A SocketException, such as the socket being closed by another thread, ends the relay
        // quietly.
        clientSide.receive(packet);
      } catch (SocketException e) {
        return;
      }

      // Only datagrams from the same host as the control connection are considered. Others are
      // dropped silently.
      if (Intrinsics.areEqual(packet.getAddress(), control.getInetAddress())) {
        byte[] data = packet.getData();
        Intrinsics.checkNotNullExpressionValue(data, "getData(...)");
        int length = packet.getLength();
        // Ten bytes is the smallest valid header: four fixed bytes, a 4-byte IPv4 address and a
        // 2-byte port.
        if (length < 10) {
          continue;
        }

        // SOCKS5 UDP header: two reserved bytes, fragment number, address type
        if (data[0] == 0 && data[1] == 0 && data[2] == 0) {
          int addressType = data[3] & 255;
          int addressLength;
          // Address type 1 is 4 bytes and type 4 is 16 bytes. Type 3 counts its length byte plus
          // the name, so "example.com" gives 12. Any other type is dropped.
          if (addressType != 1) {
            if (addressType != 3) {
              if (addressType != 4) {
                continue;
              }

              addressLength = 16;
            } else {
              if (length <= 4) {
                continue;
              }

              addressLength = (data[4] & 255) + 1;
            }
          } else {
            addressLength = 4;
          }

          // Six extra bytes cover the four fixed header bytes and the port. With the 12-byte name
          // above the header is 18 bytes.
          int headerLength = addressLength + 6;
          if (length < headerLength) {
            continue;
          }

          // The first sender becomes the only accepted client endpoint.
          InetSocketAddress sender = new InetSocketAddress(packet.getAddress(), packet.getPort());
          boolean fromClient;
          // clientEndpoint is a one-element array shared with the caller. Locking it makes the
          // first-sender pinning atomic across threads.
          synchronized (clientEndpoint) {
            if (clientEndpoint[0] == null) {
              clientEndpoint[0] = sender;
            }

            fromClient = Intrinsics.areEqual(clientEndpoint[0], sender);
          }

          if (fromClient) {
            // The whole datagram, SOCKS header included, goes out with no destination, so
            // upstreamSide must already be connected.
            upstreamSide.send(new DatagramPacket(packet.getData(), packet.getLength()));
            ConnectionState2 state = this.activeConnections.get(control);
            if (state != null) {
              state.lastActivity.lazySet(System.nanoTime());
            }

            // bytesUp counts full datagram lengths, headers included.
            this.bytesUp.addAndGet((long)packet.getLength());
            this.publishStatus(false);
            continue;
          }
        }
      }
    } while (true);
  }

  /**
   * Validates the upstream endpoint, creates the pool and binds both listeners, then starts one
   * accept loop for each.
   */
  public final void start() {
    // compareAndSet makes a second start throw IllegalStateException instead of binding again.
    if (this.running.compareAndSet(false, true)) {

      // A blank host or a port outside 1..65535 resets the flag before throwing
      // IllegalArgumentException.
      if (!StringsKt.isBlank(this.upstreamHost)) {
        int port = this.socksPort;
        if (1 <= port && port < 65536) {
          // The cached pool grows with the number of connections. NamedThreadFactory kind 1 makes
          // its threads daemon threads.
          ExecutorService service = Executors.newCachedThreadPool(new NamedThreadFactory(1));
          this.executor = service;

          try {
            ServerSocket server = new ServerSocket();
            // Address reuse must be set before bind to take effect. The backlog is 32 pending
            // connections per listener.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("0.0.0.0", 8787), 32);
            this.tcpServer = server;
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("0.0.0.0", 8788), 32);
            this.udpServer = server;
            service.execute(new AcceptLoopRunnable(this, 0));
            service.execute(new AcceptLoopRunnable(this, 1));
          } catch (Throwable e) {
            // running is already true here, so close() runs its full teardown before the original
            // error is rethrown.
            this.close();
            throw rethrow(e);
          }

          return;
        }
      }

      this.running.set(false);
      throw new IllegalArgumentException("Active tunnel SOCKS endpoint is invalid.");
    } else {
      throw new IllegalStateException("LAN gateway is already active.");
    }
  }

  /**
   * compareAndSet from true makes repeated or concurrent calls tear down only once. Closing the
   * listeners unblocks accept so both accept loops exit.
   */
  @Override
  public final void close() {
    if (this.running.compareAndSet(true, false)) {
      ServerSocket serverSocket = this.tcpServer;
      if (serverSocket != null) {
        try { serverSocket.close(); } catch (Throwable th) { ResultUtils.createFailure(th); }
      }
      ServerSocket serverSocket2 = this.udpServer;
      if (serverSocket2 != null) {
        try { serverSocket2.close(); } catch (Throwable th2) { ResultUtils.createFailure(th2); }
      }
      this.tcpServer = null;
      this.udpServer = null;

      Set<Closeable> set = this.closeables;
      // Closing a snapshot keeps concurrent removals from affecting this loop.
      for (Closeable closeable : new ArrayList<>(set)) {
        try { closeable.close(); } catch (Throwable th3) { ResultUtils.createFailure(th3); }
      }
      set.clear();

      ExecutorService exec = this.executor;
      if (exec != null) {
        // shutdownNow interrupts the worker threads, such as those waiting in relayTcp.
        exec.shutdownNow();
      }
      this.executor = null;

      // Connection figures are reset, but the byte totals are kept, so the final forced status
      // shows zero connections with lifetime traffic.
      this.connectionCount.set(0);
      this.activeConnections.clear();
      this.connectionsPerAddress.clear();
      this.publishStatus(true);
    }
  }

}
