/*
 * Relays traffic between a local UDP socket that speaks SOCKS5 UDP datagrams and a byte stream
 * that carries length-prefixed frames. pumpUdpToOutput receives datagrams, decodes their SOCKS5
 * header and gets a connection id for each client and target pair from resolveConnection. It then
 * writes a frame to output through sendFrame and writeFrame. pumpInputToUdp reads frames from
 * input, finds the connection by id, wraps the payload in a SOCKS5 header and sends it to that
 * client. Each pump loops until server.running is false, the socket is closed, or an error stops
 * it; the two share the connection maps, and writeFrame writes and updates lastSendTime under the
 * output lock.
 */
package app.tunnel2;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class UdpRelay {
    /**
     * Keyed by client IP, client port and target bytes, so one client sending to two targets gets
     * two connections.
     */
    public final ConcurrentHashMap connectionsByKey;
    /**
     * Maps a frame's 16-bit id back to its connection; pumpInputToUdp can only deliver to ids that
     * resolveConnection has put here.
     */
    public final ConcurrentHashMap connectionsById;
    public final InputStream input;
    /**
     * Set by every writeFrame call. It is volatile so that the keep-alive check in pumpUdpToOutput
     * sees writes made from any thread.
     */
    public volatile long lastSendTime;
    public final DatagramSocket socket;
    public final ProxyServer server;
    public final OutputStream output;
    public final AtomicInteger nextConnectionId = new AtomicInteger(0);

    public UdpRelay(ProxyServer server, DatagramSocket datagramSocket, InputStream inputStream, OutputStream outputStream) {
        this.server = server;
        this.socket = datagramSocket;
        this.input = inputStream;
        this.output = outputStream;
        this.connectionsByKey = new ConcurrentHashMap();
        this.connectionsById = new ConcurrentHashMap();
        this.lastSendTime = System.currentTimeMillis();
    }

    public static byte[] encodeDatagram(UdpTarget target, byte[] data) throws IOException {
        // The header is two reserved zero bytes, FRAG 0, ATYP, the address and two port bytes,
        // which is why 6 is added to the capacity. For example, an IPv4 target with a 10-byte
        // payload gives 4 + 6 + 10 = 20 bytes.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(target.address.length + 6 + data.length);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(target.addressType);
        byteArrayOutputStream.write(target.address);
        byteArrayOutputStream.write(target.portBytes);
        byteArrayOutputStream.write(data);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        Intrinsics.checkNotNullExpressionValue(byteArray, "toByteArray(...)");
        return byteArray;
    }

    /**
     * Returns null for packets that are short, fragmented, of an unknown type or truncated. Domain
     * targets are resolved here and may throw UnknownHostException, which pumpUdpToOutput treats
     * as dropping only that datagram.
     */
    public static SocksUdpDatagram decodeDatagram(DatagramPacket datagramPacket) throws UnknownHostException {
        byte[] data = datagramPacket.getData();
        int start = datagramPacket.getOffset();
        int end = datagramPacket.getLength() + start;
        int length = datagramPacket.getLength();
        // SOCKS5 UDP header: RSV(2) FRAG(1) ATYP(1) DST.ADDR DST.PORT(2), followed by the payload
        if (length >= 4) {
            int typeIndex = start + 3;
            // Only FRAG 0 is accepted, so fragmented datagrams are dropped.
            if ((data[start + 2] & 255) == 0) {
                ParsedUdpTarget parsedUdpTarget;
                if (typeIndex < end) {
                    int addressStart = start + 4;
                    int addressType = data[typeIndex] & 255;
                    // IPv4: the address is at offsets 4 to 8, the port at 8 to 10, and the payload
                    // starts at offset 10.
                    if (addressType == 1) {
                        int portEnd = start + 10;
                        if (portEnd <= end) {
                            int portStart = start + 8;
                            parsedUdpTarget = new ParsedUdpTarget(new UdpTarget(addressType, ArraysKt.copyOfRange(data, addressStart, portStart), ArraysKt.copyOfRange(data, portStart, portEnd)), portEnd);
                        } else {
                            parsedUdpTarget = null;
                        }
                    } else if (addressType == 3) {
                        if (addressStart < end) {
                            int nameStart = start + 5;
                            // The byte at offset 4 gives the name length. For example, a length of
                            // 11 puts the name at 5 to 16, the port at 16 to 18, and the payload
                            // from 18.
                            int nameEnd = (data[addressStart] & 255) + nameStart;
                            int portEnd = nameEnd + 2;
                            if (portEnd <= end) {
                                String name = new String(ArraysKt.copyOfRange(data, nameStart, nameEnd), Charsets.UTF_8);
                                byte[] portBytes = ArraysKt.copyOfRange(data, nameEnd, portEnd);
                                byte[] address = InetAddress.getByName(name).getAddress();
                                // A resolved name is stored as type 4 when the address is 16 bytes
                                // long and as type 1 otherwise, so later code sees only types 1
                                // and 4.
                                int resolvedType = address.length != 16 ? 1 : 4;
                                parsedUdpTarget = new ParsedUdpTarget(new UdpTarget(resolvedType, address, portBytes), portEnd);
                            } else {
                                parsedUdpTarget = null;
                            }
                        } else {
                            parsedUdpTarget = null;
                        }
                    } else if (addressType == 4 && start + 22 <= end) {
                        int portStart = start + 20;
                        int portEnd = start + 22;
                        parsedUdpTarget = new ParsedUdpTarget(new UdpTarget(addressType, ArraysKt.copyOfRange(data, addressStart, portStart), ArraysKt.copyOfRange(data, portStart, portEnd)), portEnd);
                    } else {
                        parsedUdpTarget = null;
                    }
                } else {
                    parsedUdpTarget = null;
                }
                if (parsedUdpTarget != null) {
                    int payloadStart = parsedUdpTarget.nextOffset;
                    // An empty payload is allowed when the header ends exactly at the end of the
                    // packet.
                    if (payloadStart <= end) {
                        byte[] bytes = ArraysKt.copyOfRange(data, payloadStart, end);
                        return new SocksUdpDatagram(parsedUdpTarget.target, bytes, new InetSocketAddress(datagramPacket.getAddress(), datagramPacket.getPort()));
                    }
                }
            }
        }
        return null;
    }

    public final UdpConnection resolveConnection(SocksUdpDatagram datagram) {
        Object obj;
        UdpConnection udpConnection;
        InetSocketAddress inetSocketAddress = datagram.clientAddress;
        String hostAddress = inetSocketAddress.getAddress().getHostAddress();
        int port = inetSocketAddress.getPort();
        UdpTarget udpTarget = datagram.target;
        String targetKey = udpTarget.addressType + ":" + ArraysKt.joinToString(udpTarget.address, ".", "", "", -1, "...", (Byte b) -> String.valueOf(b & 255)) + ":" + ArraysKt.joinToString(udpTarget.portBytes, ".", "", "", -1, "...", (Byte b) -> String.valueOf(b & 255));
        String string = hostAddress + ":" + port + ":" + targetKey;
        ConcurrentHashMap concurrentHashMap = this.connectionsByKey;
        Object obj2 = concurrentHashMap.get(string);
        if (obj2 != null) {
            UdpConnection udpConnection2 = (UdpConnection) obj2;
            // An existing flow keeps its id and only refreshes the reply address.
            udpConnection2.clientAddress = inetSocketAddress;
            obj = obj2;
            udpConnection = udpConnection2;
        } else {
            // getAndUpdate returns the value before the increment, so ids run 0, 1, and so on up
            // to 65535 and then back to 0. A reused id replaces the older flow's entry in
            // connectionsById.
            int andUpdate = this.nextConnectionId.getAndUpdate(new WrappingIncrement());
            UdpConnection udpConnection3 = new UdpConnection(andUpdate, inetSocketAddress);
            concurrentHashMap.put(string, udpConnection3);
            this.connectionsById.put(Integer.valueOf(andUpdate), udpConnection3);
            obj = udpConnection3;
            udpConnection = udpConnection3;
        }
        return (UdpConnection) obj;
    }

    public final void pumpInputToUdp() {
        // The loop ends when the server stops, when the socket is closed, or when the read fails.
        while (this.server.running.get()) {
            DatagramSocket datagramSocket = this.socket;
            if (datagramSocket.isClosed()) {
                break;
            }
            try {
                InputStream inputStream = this.input;
                // Frames are prefixed with a little-endian 16-bit length
                int low = inputStream.read();
                UdpPacket udpPacket = null;
                byte[] bytes;
                int high;
                int frameLength;
                // The length 0x0110 arrives as low byte 0x10 and high byte 0x01, which gives 272.
                // EOF or a zero length leaves bytes null, and the code then falls through to the
                // break, ending the pump.
                if (low >= 0 && (high = inputStream.read()) >= 0 && (frameLength = low | high << 8) > 0 && frameLength <= 65535) {
                    bytes = new byte[frameLength];
                    ProxyServer.readFully(inputStream, bytes);
                } else {
                    bytes = null;
                }
                if (bytes != null) {
                    // Frames with flag bit 0 set, such as the keep-alive frame this class writes,
                    // and frames shorter than 3 bytes are skipped without ending the loop.
                    if (bytes.length >= 3 && (bytes[0] & 1) == 0) {
                        UdpConnection connection = (UdpConnection) this.connectionsById.get(Integer.valueOf((bytes[1] & 255) | ((bytes[2] & 255) << 8)));
                        // A frame whose id has no registered connection is dropped.
                        if (connection == null) {
                            continue;
                        }
                        int addressType = 1;
                        int addressLength = 4;
                        // Bit 3 marks an IPv6 address, the same bit that sendFrame sets.
                        if ((bytes[0] & 8) != 0) {
                            addressType = 4;
                            addressLength = 16;
                        }
                        // For IPv4, the address is at bytes 3 to 7, the port at 7 to 9, and the
                        // payload from 9.
                        int portStart = addressLength + 3;
                        int payloadStart = addressLength + 5;
                        if (payloadStart <= bytes.length) {
                            udpPacket = new UdpPacket(new UdpTarget(addressType, ArraysKt.copyOfRange(bytes, 3, portStart), ArraysKt.copyOfRange(bytes, portStart, payloadStart)), ArraysKt.copyOfRange(bytes, payloadStart, bytes.length));
                        }
                        if (udpPacket == null) {
                            continue;
                        }
                        byte[] bArrEncodeDatagram = encodeDatagram(udpPacket.target, udpPacket.payload);
                        // Sent to the connection's latest client address, re-wrapped in a SOCKS5
                        // header.
                        datagramSocket.send(new DatagramPacket(bArrEncodeDatagram, bArrEncodeDatagram.length, connection.clientAddress.getAddress(), connection.clientAddress.getPort()));
                    }
                    continue;
                }
            } catch (Exception unused) {
            }
            // Reached after any exception or a missing frame, so a single bad read stops the
            // inbound pump.
            break;
        }
    }

    public final void pumpUdpToOutput() throws IOException {
        // The buffer is reused on every receive; decodeDatagram copies the address, port and
        // payload out before the next receive overwrites it.
        byte[] bArr = new byte[65535];
        while (this.server.running.get()) {
            DatagramSocket datagramSocket = this.socket;
            if (datagramSocket.isClosed()) {
                return;
            }
            try {
                DatagramPacket datagramPacket = new DatagramPacket(bArr, 65535);
                datagramSocket.receive(datagramPacket);
                SocksUdpDatagram socksUdpDatagramDecodeDatagram = decodeDatagram(datagramPacket);
                if (socksUdpDatagramDecodeDatagram != null) {
                    UdpConnection udpConnectionResolveConnection = resolveConnection(socksUdpDatagramDecodeDatagram);
                    // Flag 2 marks the first frame of a new connection id, and 0 marks later
                    // frames.
                    sendFrame(udpConnectionResolveConnection.connectionId, socksUdpDatagramDecodeDatagram.target, udpConnectionResolveConnection.isNew ? 2 : 0, socksUdpDatagramDecodeDatagram.payload);
                    udpConnectionResolveConnection.isNew = false;
                }
            } catch (SocketTimeoutException unused) {
                // Keep-alive frame when nothing was sent for a while
                if (System.currentTimeMillis() - this.lastSendTime >= 25000) {
                    // The keep-alive frame is three bytes: flag bit 0 set and id 0, the kind of
                    // frame that pumpInputToUdp skips. It is sent only when the socket has a
                    // receive timeout, because only then does receive throw
                    // SocketTimeoutException.
                    byte[] bArr2 = new byte[3];
                    bArr2[0] = 1;
                    writeFrame(bArr2);
                }
            } catch (UnknownHostException unused2) {
                // A target name that cannot be resolved drops only this datagram.
            } catch (Exception unused3) {
                // Any other failure ends the outbound pump without reporting it.
                return;
            }
        }
    }

    public final void writeFrame(byte[] bytes) throws IOException {
        // Locking output keeps the length prefix and body of each frame together when several
        // threads write.
        synchronized (this.output) {
            OutputStream outputStream = this.output;
            // The length is written as two little-endian bytes, so frames must be at most 65535
            // bytes long.
            outputStream.write(bytes.length & 255);
            outputStream.write((bytes.length >> 8) & 255);
            outputStream.write(bytes);
            outputStream.flush();
            this.lastSendTime = System.currentTimeMillis();
        }
    }

    public final void sendFrame(int connectionId, UdpTarget target, int flags, byte[] data) throws IOException {
        byte[] address = target.address;
        // Bit 3 flags an IPv6 target; pumpInputToUdp reads a 16-byte address when the bit is set
        // and a 4-byte address otherwise.
        int pos = target.addressType == 4 ? 8 : 0;
        // Frame layout: flags(1) connectionId(2, little-endian) address port(2) payload
        byte[] bArr = new byte[address.length + 5 + data.length];
        bArr[0] = (byte) (flags | pos);
        bArr[1] = (byte) (connectionId & 255);
        bArr[2] = (byte) ((connectionId >> 8) & 255);
        ArraysKt.copyInto(address, bArr, 3, 0, address.length);
        int length = address.length;
        ArraysKt.copyInto(target.portBytes, bArr, length + 3, 0, target.portBytes.length);
        ArraysKt.copyInto(data, bArr, length + 5, 0, data.length);
        writeFrame(bArr);
    }
}
