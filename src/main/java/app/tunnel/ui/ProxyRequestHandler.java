/*
 * Bundles ten small behaviours behind one function object, and the value of functionId picks which
 * one runs on each invoke call. The behaviours are: saving two guide-dismissed flags, testing text
 * for blankness, failing a deferred, classifying local addresses, serving one LAN client as an
 * HTTP proxy or as a SOCKS5 server, summing a relay leg's counters, and recording a store's last
 * error. The receiver is cast to the type that the chosen case needs, so a receiver of another
 * type fails with ClassCastException inside invoke. Both proxy cases read the client's request and
 * open the upstream side through SocksTunnelClient. They keep each upstream socket in the
 * gateway's closeables only while the relay runs. Any Throwable leaves invoke unchanged through
 * sneakyThrow.
 */
package app.tunnel.ui;

import android.content.SharedPreferences;

import app.config.SecureStore;
import app.data.store.UiStateStore;
import app.diagnostics2.LogPanel;
import app.service.coroutine.SocketProtector;
import app.tunnel.ConnectionPump;
import app.tunnel.ConnectionState;
import app.tunnel.GatewayCounters;
import app.tunnel.LanGateway;
import app.tunnel.SocksTunnelClient;
import app.tunnel.SocksUdpAssociation;
import app.tunnel.LoadBalanceRelay;
import app.tunnel.TunnelHelpers;
import app.tunnel.TunnelMessagePatterns;
import kotlinx.coroutines.CompletableDeferred;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ids 0 through 8 each have their own case, and every other id, including 9, falls to the default
 * case, which expects a SecureStore receiver and a String argument.
 */
public final class ProxyRequestHandler extends kotlin.jvm.internal.FunctionReferenceImpl implements app.callback.DialogCallback {
    /**
     * Characters that read as blank in log and message text: no-break and zero-width spaces, the
     * byte order mark and variation selectors.
     */
    private static final kotlin.text.Regex INVISIBLE_CHARS = new kotlin.text.Regex("[\\u00A0\\u200B\\u200C\\u200D\\uFEFF\\uFE0E\\uFE0F]");
    /**
     * Chooses the case in invoke; it is set once in the constructor and never changes, so each
     * instance always runs the same behaviour.
     */
    public final int functionId;

    /**
     * The first six arguments go straight to the function reference superclass, and functionId is
     * the only value this class keeps from the rest.
     */
    public ProxyRequestHandler(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags, int functionId) {
        super(arity, receiver, owner, name, signature, flags);
        this.functionId = functionId;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.functionId) {
                case 0: {
                    // Unboxing throws NullPointerException if obj is null; the flag is then
                    // written with apply(), which commits to memory at once and to disk in the
                    // background.
                    boolean dismissed = ((Boolean) obj).booleanValue();
                    SharedPreferences sharedPreferences = ((UiStateStore) this.receiver).prefs;
                    sharedPreferences.edit().putBoolean("load_balance_guide_dismissed", dismissed).apply();
                    return kotlin.Unit.INSTANCE;
                }
                case 1: {
                    String text = (String) obj;
                    // Invisible characters are removed before trimming, so text made only of them
                    // and ordinary whitespace counts as blank, while any visible character makes
                    // the result false.
                    return Boolean.valueOf(kotlin.text.StringsKt.trim((CharSequence) INVISIBLE_CHARS.replace(text, "")).toString().length() == 0);
                }
                case 2: {
                    boolean dismissed = ((Boolean) obj).booleanValue();
                    SharedPreferences sharedPreferences = ((UiStateStore) this.receiver).prefs;
                    sharedPreferences.edit().putBoolean("share_guide_dismissed", dismissed).apply();
                    return kotlin.Unit.INSTANCE;
                }
                case 3: {
                    Throwable error = (Throwable) obj;
                    ((CompletableDeferred) this.receiver).completeExceptionally(error);
                    return kotlin.Unit.INSTANCE;
                }
                case 4: {
                    InetAddress inetAddress = (InetAddress) obj;
                    if (inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress() || inetAddress.isSiteLocalAddress()) {
                        return Boolean.TRUE;
                    }
                    if (!(inetAddress instanceof Inet6Address)) {
                        return Boolean.FALSE;
                    }
                    byte[] addressBytes = ((Inet6Address) inetAddress).getAddress();
                    // fc00::/7 unique local addresses
                    return Boolean.valueOf(addressBytes.length != 0 && (addressBytes[0] & 0xfe) == 252);
                }
                case 5: {
                    // Serves one HTTP proxy request per client connection; emptyList stands in
                    // whenever the request line or the header list has nothing to offer.
                    List emptyList = kotlin.collections.CollectionsKt.emptyList();
                    Socket socket = (Socket) obj;
                    LanGateway lanGateway = (LanGateway) this.receiver;
                    byte[] crlf = LanGateway.CRLF;
                    Collection closeables = lanGateway.closeables;
                    InputStream inputStream = socket.getInputStream();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    OutputStream outputStream = socket.getOutputStream();
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
                    ArrayList headerBuffer = new ArrayList();
                    int matched = 0;
                    // Reads byte by byte until the blank line that ends the request headers.
                    while (true) {
                        // The size check runs before each read, so the headers, including their
                        // terminator, may be at most 32768 bytes before the request is rejected
                        // with an exception.
                        if (headerBuffer.size() >= 32768) {
                            throw new IOException("Proxy request headers are too large.");
                        }
                        // Reading single bytes through the buffered stream leaves any body bytes
                        // that arrived after the headers inside that buffer, which is why the same
                        // stream is later handed to relayTcp.
                        int read = bufferedInputStream.read();
                        if (read < 0) {
                            throw new EOFException("Proxy request ended before its headers.");
                        }
                        headerBuffer.add(Byte.valueOf((byte) read));
                        byte[] terminator = LanGateway.CRLF_CRLF;
                        // matched counts how many bytes of the terminator have matched in a row;
                        // on a mismatch it restarts at 1, not 0, if the byte equals the
                        // terminator's first byte, so overlapping starts are not lost.
                        if (read == terminator[matched]) {
                            matched++;
                        } else {
                            matched = read == terminator[0] ? 1 : 0;
                        }
                        if (matched == 4) {
                            // Unboxes the collected Byte objects into a plain array so they can be
                            // decoded as a String.
                            byte[] headerBytes = new byte[headerBuffer.size()];
                            int size = headerBuffer.size();
                            int readIndex = 0;
                            int writeIndex = 0;
                            while (readIndex < size) {
                                Object element = headerBuffer.get(readIndex);
                                readIndex++;
                                headerBytes[writeIndex] = ((Number) element).byteValue();
                                writeIndex++;
                            }
                            // ISO-8859-1 maps every byte to exactly one char, so decoding cannot
                            // fail, and encoding header lines with the same charset later gives
                            // back their original bytes.
                            Charset charset = StandardCharsets.ISO_8859_1;
                            // Cutting at the first blank line and splitting on CRLF leaves the
                            // request line first, followed by one element per header line.
                            List headerLines = kotlin.text.StringsKt.split(kotlin.text.StringsKt.substringBefore(new String(headerBytes, charset), "\r\n\r\n", ""), new String[]{"\r\n"}, false, 0);
                            String requestLine = (String) kotlin.collections.CollectionsKt.firstOrNull(headerLines);
                            List requestParts = requestLine != null ? kotlin.text.StringsKt.split(requestLine, new char[]{' '}, false, 0) : null;
                            if (requestParts == null) {
                                requestParts = emptyList;
                            }
                            // The request line must split on single spaces into exactly three
                            // parts; for example, "GET / HTTP/1.1" passes, but a double space
                            // produces an empty fourth part and a bad request reply.
                            if (requestParts.size() != 3) {
                                LanGateway.writeBadRequest(bufferedOutputStream);
                            } else {
                                String method = (String) requestParts.get(0);
                                // The method is compared ignoring case, so "connect" also opens a
                                // tunnel.
                                if (kotlin.text.StringsKt.equals(method, "CONNECT", true)) {
                                    // A null endpoint means the CONNECT target could not be turned
                                    // into a host and port, and the client gets a bad request
                                    // reply.
                                    kotlin.Pair endpoint = LanGateway.parseEndpoint(443, (String) requestParts.get(1));
                                    if (endpoint != null) {
                                        // If opening the tunnel fails, the exception leaves invoke
                                        // before anything is written to the client.
                                        Socket tunnelSocket = SocksTunnelClient.openSocksTunnel(lanGateway.upstreamHost, lanGateway.socksPort, (String) endpoint.getFirst(), ((Number) endpoint.getSecond()).intValue());
                                        try {
                                            // While relayTcp blocks, the gateway can close this
                                            // socket through closeables from elsewhere; the
                                            // finally block removes it so finished sockets are not
                                            // kept.
                                            closeables.add(tunnelSocket);
                                            try {
                                                Charset asciiCharset = StandardCharsets.US_ASCII;
                                                // The 200 reply is sent only after the upstream
                                                // tunnel exists, so the client starts its own
                                                // protocol only once the path is ready.
                                                byte[] bytes = "HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(asciiCharset);
                                                bufferedOutputStream.write(bytes);
                                                bufferedOutputStream.flush();
                                                // A read timeout of zero means no timeout, so an
                                                // idle tunnel is not cut off while relayTcp waits
                                                // for data.
                                                socket.setSoTimeout(0);
                                                lanGateway.relayTcp(socket, tunnelSocket, bufferedInputStream);
                                            } finally {
                                                closeables.remove(tunnelSocket);
                                            }
                                        } catch (Throwable failure) {
                                            TunnelHelpers.closeSafely(tunnelSocket, failure);
                                            throw failure;
                                        }
                                        tunnelSocket.close();
                                        return kotlin.Unit.INSTANCE;
                                    }
                                    LanGateway.writeBadRequest(bufferedOutputStream);
                                } else {
                                    Object parsed;
                                    try {
                                        String uriText = (String) requestParts.get(1);
                                        // A malformed target throws here; the failure is kept as a
                                        // Result.Failure and becomes a null uri below instead of
                                        // ending the request.
                                        parsed = new URI(uriText);
                                    } catch (Throwable th) {
                                        parsed = app.ui.binding.ResultUtils.createFailure(th);
                                    }
                                    URI uri = (URI) (parsed instanceof kotlin.Result.Failure ? null : parsed);
                                    // Takes the first line that starts with "Host:", ignoring
                                    // case. The request line is scanned too, but it begins with
                                    // the method, so it does not match.
                                    Iterator lineIterator = headerLines.iterator();
                                    Object hostLine;
                                    while (true) {
                                        if (!lineIterator.hasNext()) {
                                            hostLine = null;
                                            break;
                                        }
                                        hostLine = lineIterator.next();
                                        if (kotlin.text.StringsKt.startsWith((String) hostLine, "Host:", true)) {
                                            break;
                                        }
                                    }
                                    String hostHeader = (String) hostLine;
                                    String hostValue;
                                    if (hostHeader != null) {
                                        // Takes the text after the first colon and trims it; for
                                        // example, "Host: example.com:8080" gives
                                        // "example.com:8080", which parseEndpoint then splits.
                                        hostValue = kotlin.text.StringsKt.trim((CharSequence) kotlin.text.StringsKt.substringAfter(hostHeader, ':', hostHeader)).toString();
                                    } else {
                                        hostValue = null;
                                    }
                                    kotlin.Pair endpoint;
                                    if ((uri != null ? uri.getHost() : null) != null) {
                                        String host = uri.getHost();
                                        int port = uri.getPort();
                                        if (port <= 0) {
                                            port = kotlin.jvm.internal.Intrinsics.areEqual(uri.getScheme(), "https") ? 443 : 80;
                                        }
                                        endpoint = new kotlin.Pair(host, Integer.valueOf(port));
                                    } else if (hostValue == null || kotlin.text.StringsKt.isBlank(hostValue)) {
                                        endpoint = null;
                                    } else {
                                        endpoint = LanGateway.parseEndpoint(80, hostValue);
                                    }
                                    if (endpoint != null) {
                                        String target;
                                        if ((uri != null ? uri.getHost() : null) != null) {
                                            StringBuilder sb = new StringBuilder();
                                            String rawPath = uri.getRawPath();
                                            if (rawPath == null || kotlin.text.StringsKt.isBlank(rawPath)) {
                                                rawPath = "/";
                                            }
                                            sb.append(rawPath);
                                            String rawQuery = uri.getRawQuery();
                                            if (rawQuery != null) {
                                                sb.append('?').append(rawQuery);
                                            }
                                            target = sb.toString();
                                        } else {
                                            target = (String) requestParts.get(1);
                                        }
                                        Socket tunnelSocket = SocksTunnelClient.openSocksTunnel(lanGateway.upstreamHost, lanGateway.socksPort, (String) endpoint.getFirst(), ((Number) endpoint.getSecond()).intValue());
                                        try {
                                            closeables.add(tunnelSocket);
                                            try {
                                                OutputStream upstreamStream = tunnelSocket.getOutputStream();
                                                BufferedOutputStream upstreamOut = new BufferedOutputStream(upstreamStream);
                                                StringBuilder sb2 = new StringBuilder();
                                                sb2.append(method).append(' ');
                                                // The HTTP version from the client's request line is
                                                // forwarded unchanged.
                                                sb2.append(target).append(' ').append((String) requestParts.get(2)).append("\r\n");
                                                String forwardedRequestLine = sb2.toString();
                                                Charset asciiCharset = StandardCharsets.US_ASCII;
                                                byte[] requestLineBytes = forwardedRequestLine.getBytes(asciiCharset);
                                                upstreamOut.write(requestLineBytes);
                                                Iterable otherLines;
                                                // All three branches yield the header lines after
                                                // the request line: none when only the request line
                                                // exists, the last line when there is exactly one
                                                // more, and otherwise a copy from index 1 onward.
                                                int otherCount = headerLines.size() - 1;
                                                if (otherCount <= 0) {
                                                    otherLines = emptyList;
                                                } else if (otherCount != 1) {
                                                    ArrayList copiedLines = new ArrayList(otherCount);
                                                    if (headerLines instanceof RandomAccess) {
                                                        int lineCount = headerLines.size();
                                                        for (int lineIndex = 1; lineIndex < lineCount; lineIndex++) {
                                                            copiedLines.add(headerLines.get(lineIndex));
                                                        }
                                                    } else {
                                                        Iterator restIterator = headerLines.listIterator(1);
                                                        while (restIterator.hasNext()) {
                                                            copiedLines.add(restIterator.next());
                                                        }
                                                    }
                                                    otherLines = copiedLines;
                                                } else {
                                                    otherLines = kotlin.collections.CollectionsKt.listOf(kotlin.collections.CollectionsKt.last(headerLines));
                                                }
                                                ArrayList nonEmptyLines = new ArrayList();
                                                for (Object line : otherLines) {
                                                    // Empty strings are dropped so that no stray CRLF
                                                    // ends the forwarded header block early.
                                                    if (((String) line).length() > 0) {
                                                        nonEmptyLines.add(line);
                                                    }
                                                }
                                                // Hop-by-hop and proxy headers are not forwarded.
                                                ArrayList forwardedLines = new ArrayList();
                                                Iterator nonEmptyIterator = nonEmptyLines.iterator();
                                                while (nonEmptyIterator.hasNext()) {
                                                    String headerLine = (String) nonEmptyIterator.next();
                                                    // Prefix matching ignores case, so "connection:
                                                    // keep-alive" is removed just like "Connection:
                                                    // keep-alive".
                                                    if (!kotlin.text.StringsKt.startsWith(headerLine, "Proxy-Authorization:", true) && !kotlin.text.StringsKt.startsWith(headerLine, "Proxy-Connection:", true) && !kotlin.text.StringsKt.startsWith(headerLine, "Connection:", true) && !kotlin.text.StringsKt.startsWith(headerLine, "Keep-Alive:", true)) {
                                                        forwardedLines.add(headerLine);
                                                    }
                                                }
                                                Iterator forwardedIterator = forwardedLines.iterator();
                                                while (forwardedIterator.hasNext()) {
                                                    Charset latinCharset = StandardCharsets.ISO_8859_1;
                                                    byte[] lineBytes = ((String) forwardedIterator.next()).getBytes(latinCharset);
                                                    upstreamOut.write(lineBytes);
                                                    upstreamOut.write(crlf);
                                                }
                                                Charset closeCharset = StandardCharsets.US_ASCII;
                                                // One "Connection: close" line replaces any
                                                // Connection header the client sent and asks the
                                                // server to close after its response; the second
                                                // CRLF ends the header block.
                                                byte[] closeBytes = "Connection: close".getBytes(closeCharset);
                                                upstreamOut.write(closeBytes);
                                                upstreamOut.write(crlf);
                                                upstreamOut.write(crlf);
                                                upstreamOut.flush();
                                                socket.setSoTimeout(0);
                                                // The buffered client stream is passed on, so any
                                                // request body bytes that were read ahead while
                                                // scanning the headers still reach the server.
                                                lanGateway.relayTcp(socket, tunnelSocket, bufferedInputStream);
                                            } finally {
                                                closeables.remove(tunnelSocket);
                                            }
                                        } catch (Throwable failure) {
                                            TunnelHelpers.closeSafely(tunnelSocket, failure);
                                            throw failure;
                                        }
                                        tunnelSocket.close();
                                        return kotlin.Unit.INSTANCE;
                                    }
                                    // Reached only for non-CONNECT requests that have no endpoint.
                                    LanGateway.writeBadRequest(bufferedOutputStream);
                                }
                            }
                            // After a bad request reply the method returns normally, and closing
                            // the client socket is left to the caller.
                            return kotlin.Unit.INSTANCE;
                        }
                    }
                }
                case 6: {
                    // Acts as a SOCKS5 server for one client, supporting the no-authentication
                    // method only and the CONNECT and UDP ASSOCIATE commands.
                    Socket clientSocket = (Socket) obj;
                    LanGateway gateway = (LanGateway) this.receiver;
                    InputStream inputStream = clientSocket.getInputStream();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    DataInputStream dataInputStream = new DataInputStream(bufferedInputStream);
                    OutputStream outputStream = clientSocket.getOutputStream();
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
                    // A first byte other than 5 is not a SOCKS5 greeting, and the method returns
                    // without writing any reply.
                    if (dataInputStream.readUnsignedByte() == 5) {
                        // The method count is a single byte from 0 to 255, and readFully throws
                        // EOFException if the client sends fewer method bytes than it announced.
                        int methodCount = dataInputStream.readUnsignedByte();
                        byte[] authMethods = new byte[methodCount];
                        dataInputStream.readFully(authMethods);
                        int methodIndex = 0;
                        // Every path taken after a matching method ends with break, so the
                        // increment at the bottom runs only for methods that are not accepted.
                        while (true) {
                            if (methodIndex >= methodCount) {
                                // Version 5, "no acceptable methods".
                                bufferedOutputStream.write(new byte[]{5, (byte) 0xFF});
                                bufferedOutputStream.flush();
                                break;
                            }
                            // Only the "no authentication" method is accepted.
                            if ((authMethods[methodIndex] & 255) == 0) {
                                bufferedOutputStream.write(new byte[]{5, 0});
                                bufferedOutputStream.flush();
                                // The request begins with version, command, a reserved byte and
                                // the address type, as in RFC 1928; a wrong version here ends the
                                // exchange without a reply.
                                if (dataInputStream.readUnsignedByte() != 5) {
                                    break;
                                }
                                int command = dataInputStream.readUnsignedByte();
                                dataInputStream.readUnsignedByte();
                                int addressType = dataInputStream.readUnsignedByte();
                                String hostAddress;
                                // Address type 1 is four IPv4 bytes, 3 is a length-prefixed domain
                                // name, and 4 is sixteen IPv6 bytes; any other type ends the
                                // exchange with an exception.
                                if (addressType == 1) {
                                    byte[] ipv4Bytes = new byte[4];
                                    dataInputStream.readFully(ipv4Bytes);
                                    hostAddress = InetAddress.getByAddress(ipv4Bytes).getHostAddress();
                                } else if (addressType == 3) {
                                    // The length prefix is one unsigned byte, so domain names can
                                    // be at most 255 bytes long, and they are decoded as UTF-8.
                                    byte[] domainBytes = new byte[dataInputStream.readUnsignedByte()];
                                    dataInputStream.readFully(domainBytes);
                                    Charset utf8Charset = StandardCharsets.UTF_8;
                                    hostAddress = new String(domainBytes, utf8Charset);
                                } else if (addressType == 4) {
                                    byte[] ipv6Bytes = new byte[16];
                                    dataInputStream.readFully(ipv6Bytes);
                                    hostAddress = InetAddress.getByAddress(ipv6Bytes).getHostAddress();
                                } else {
                                    throw new IOException("Unsupported SOCKS address type.");
                                }
                                // The port is sent high byte first; for example, bytes 0x01 0xBB
                                // give 256 + 187 = 443.
                                int port = (dataInputStream.readUnsignedByte() << 8) | dataInputStream.readUnsignedByte();
                                String anyAddress = "0.0.0.0";
                                // Command 1 is CONNECT and 3 is UDP ASSOCIATE. Any other command,
                                // including BIND, gets reply code 7, which RFC 1928 defines as
                                // command not supported.
                                if (command == 1) {
                                    Collection closeables = gateway.closeables;
                                    Socket tunnelSocket;
                                    try {
                                        // Unlike the HTTP case, a failure to open the upstream
                                        // tunnel is caught and answered with reply code 4 (host
                                        // unreachable) instead of being thrown.
                                        tunnelSocket = SocksTunnelClient.openSocksTunnel(gateway.upstreamHost, gateway.socksPort, hostAddress, port);
                                    } catch (Throwable th) {
                                        LanGateway.writeSocksConnectRequest(bufferedOutputStream, 4, "0.0.0.0", 0);
                                        break;
                                    }
                                    try {
                                        closeables.add(tunnelSocket);
                                        try {
                                            LanGateway.writeSocksConnectRequest(bufferedOutputStream, 0, "0.0.0.0", 0);
                                            clientSocket.setSoTimeout(0);
                                            // The DataInputStream wraps the buffered stream, so
                                            // any client bytes already read ahead are still
                                            // relayed upstream.
                                            gateway.relayTcp(clientSocket, tunnelSocket, dataInputStream);
                                        } finally {
                                            closeables.remove(tunnelSocket);
                                        }
                                    } catch (Throwable failure) {
                                        TunnelHelpers.closeSafely(tunnelSocket, failure);
                                        throw failure;
                                    }
                                    tunnelSocket.close();
                                    break;
                                } else if (command == 3) {
                                    SocksUdpAssociation association;
                                    try {
                                        // Asks the upstream SOCKS server for a UDP relay; if that
                                        // fails, the client gets reply code 4 and no local sockets
                                        // are created.
                                        association = SocksTunnelClient.openSocksUdpAssociation(gateway.socksPort, gateway.upstreamHost);
                                    } catch (Throwable th) {
                                        LanGateway.writeSocksConnectRequest(bufferedOutputStream, 4, "0.0.0.0", 0);
                                        break;
                                    }
                                    try {
                                        // Two datagram sockets are used: clientDatagram exchanges
                                        // packets with the LAN client, and upstreamDatagram
                                        // exchanges packets with the upstream relay. Creating them
                                        // unbound lets options be set before binding.
                                        DatagramSocket clientDatagram = new DatagramSocket(null);
                                        DatagramSocket upstreamDatagram = new DatagramSocket(null);
                                        gateway.closeables.add(clientDatagram);
                                        gateway.closeables.add(upstreamDatagram);
                                        try {
                                            relay:
                                            {
                                                // SO_REUSEADDR only takes effect when set before
                                                // bind; binding to port 0 picks an ephemeral port on
                                                // all local addresses.
                                                clientDatagram.setReuseAddress(true);
                                                clientDatagram.bind(new InetSocketAddress(0));
                                                upstreamDatagram.bind(new InetSocketAddress(0));
                                                SocketProtector primaryProtector = TunnelHelpers.primaryDispatcher;
                                                // Protection is tried only when both dispatchers are
                                                // set, and both sockets are protected through
                                                // fallbackDispatcher. A refusal sends reply code 1
                                                // (general failure) and leaves the labelled block,
                                                // but the finally block still closes both sockets.
                                                if (primaryProtector != null && TunnelHelpers.fallbackDispatcher != null) {
                                                    SocketProtector clientProtector = TunnelHelpers.fallbackDispatcher;
                                                    if (clientProtector == null || !clientProtector.protect(clientDatagram)) {
                                                        LanGateway.writeSocksConnectRequest(bufferedOutputStream, 1, "0.0.0.0", 0);
                                                        break relay;
                                                    }
                                                    SocketProtector upstreamProtector = TunnelHelpers.fallbackDispatcher;
                                                    if (upstreamProtector == null || !upstreamProtector.protect(upstreamDatagram)) {
                                                        LanGateway.writeSocksConnectRequest(bufferedOutputStream, 1, "0.0.0.0", 0);
                                                        break relay;
                                                    }
                                                }
                                                InetSocketAddress relayTarget = null;
                                                InetSocketAddress relayAddress = association.relayAddress;
                                                InetAddress relayInetAddress = relayAddress.getAddress();
                                                if (relayInetAddress == null || !relayInetAddress.isAnyLocalAddress()) {
                                                    relayTarget = relayAddress;
                                                }
                                                if (relayTarget == null) {
                                                    relayTarget = new InetSocketAddress(gateway.upstreamHost, association.relayAddress.getPort());
                                                }
                                                // Connecting limits upstreamDatagram to exchanging
                                                // packets with the relay target only.
                                                upstreamDatagram.connect(relayTarget);
                                                String localHostAddress = clientSocket.getLocalAddress().getHostAddress();
                                                LanGateway.writeSocksConnectRequest(bufferedOutputStream, 0, localHostAddress != null ? localHostAddress : anyAddress, clientDatagram.getLocalPort());
                                                // From here on, reads on the TCP control connection
                                                // time out after one second instead of blocking
                                                // indefinitely.
                                                clientSocket.setSoTimeout(1000);
                                                // stopped is a flag shared by both pump tasks and
                                                // relayUdp, and the one-element clientAddress array
                                                // gives them a single mutable slot for the client's
                                                // UDP address.
                                                AtomicBoolean stopped = new AtomicBoolean(false);
                                                InetSocketAddress[] clientAddress = new InetSocketAddress[1];
                                                Executor executor = gateway.executor;
                                                // With no executor, neither pump task is started and
                                                // only relayUdp runs.
                                                if (executor != null) {
                                                    executor.execute(new ConnectionPump(gateway, upstreamDatagram, clientDatagram, clientAddress, stopped, 0));
                                                }
                                                Executor executor2 = gateway.executor;
                                                if (executor2 != null) {
                                                    executor2.execute(new ConnectionPump(gateway, stopped, dataInputStream, clientDatagram, upstreamDatagram, 1));
                                                }
                                                gateway.relayUdp(clientSocket, clientDatagram, upstreamDatagram, clientAddress, stopped);
                                            }
                                        } finally {
                                            // Both datagram sockets are removed from closeables
                                            // and closed on every path out of the relay; errors
                                            // while closing are caught and discarded.
                                            gateway.closeables.remove(clientDatagram);
                                            gateway.closeables.remove(upstreamDatagram);
                                            try {
                                                clientDatagram.close();
                                            } catch (Throwable th) {
                                                app.ui.binding.ResultUtils.createFailure(th);
                                            }
                                            try {
                                                upstreamDatagram.close();
                                            } catch (Throwable th) {
                                                app.ui.binding.ResultUtils.createFailure(th);
                                            }
                                        }
                                    } catch (Throwable failure) {
                                        // On failure the association is closed through closeSafely
                                        // and the Throwable is rethrown; on the normal path,
                                        // including the protection refusals, it is closed just
                                        // after.
                                        TunnelHelpers.closeSafely(association, failure);
                                        throw failure;
                                    }
                                    association.close();
                                    break;
                                } else {
                                    LanGateway.writeSocksConnectRequest(bufferedOutputStream, 7, "0.0.0.0", 0);
                                    break;
                                }
                            }
                            methodIndex++;
                        }
                    }
                    return kotlin.Unit.INSTANCE;
                }
                case 7: {
                    String key = (String) obj;
                    // A leg's load is its active connections plus its active devices; for example,
                    // 3 connections and 2 devices give 5, and a key with no entry in legStates
                    // gives 0.
                    GatewayCounters gatewayCounters = (GatewayCounters) ((LoadBalanceRelay) this.receiver).legStates.get(key);
                    return Integer.valueOf(gatewayCounters != null ? gatewayCounters.activeConnections.get() + gatewayCounters.activeDevices.get() : 0);
                }
                case 8: {
                    String text = (String) obj;
                    // Same blank test as case 1.
                    return Boolean.valueOf(kotlin.text.StringsKt.trim((CharSequence) INVISIBLE_CHARS.replace(text, "")).toString().length() == 0);
                }
                default: {
                    // Reached for every functionId not listed above.
                    String error = (String) obj;
                    SecureStore secureStore = (SecureStore) this.receiver;
                    // The handler runs only when the message differs from the one before; for
                    // example, the sequence "A", "A", "B" calls it for "A" and then "B". lastError
                    // is updated first, so an exception from the handler, which is caught and
                    // discarded, does not cause the same message to be reported again.
                    if (!error.equals(secureStore.lastError)) {
                        secureStore.lastError = error;
                        try {
                            secureStore.failureHandler.invoke(error);
                        } catch (Throwable th) {
                            app.ui.binding.ResultUtils.createFailure(th);
                        }
                    }
                    return kotlin.Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // Every Throwable, including the checked IOExceptions thrown above, leaves invoke as
            // the same object, not wrapped in another exception.
            throw sneakyThrow(thrown);
        }
    }

    // Lets checked exceptions pass through a method that cannot declare them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased when the code runs, so the original object is thrown as it is;
        // the RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
