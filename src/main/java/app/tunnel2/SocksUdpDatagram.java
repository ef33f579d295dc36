/*
 * Holds one decoded SOCKS5 UDP datagram: the destination target, the payload bytes that follow the
 * header, and the client's source address. UdpRelay.decodeDatagram creates it, and
 * resolveConnection uses its client address and target to pick a connection.
 */
package app.tunnel2;

import kotlin.jvm.internal.Intrinsics;

import java.net.InetSocketAddress;
import java.util.Arrays;

public final class SocksUdpDatagram {
    public final InetSocketAddress clientAddress;
    public final byte[] payload;
    public final UdpTarget target;

    public SocksUdpDatagram(UdpTarget target, byte[] payload, InetSocketAddress clientAddress) {
        this.target = target;
        this.payload = payload;
        this.clientAddress = clientAddress;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SocksUdpDatagram)) {
            return false;
        }
        SocksUdpDatagram socksUdpDatagram = (SocksUdpDatagram) other;
        if (!Intrinsics.areEqual(this.target, socksUdpDatagram.target)) {
            return false;
        }
        // Intrinsics.areEqual falls back to Object.equals, which compares arrays by reference, so
        // two payload arrays with the same bytes are unequal here even though hashCode hashes
        // their contents.
        if (!Intrinsics.areEqual(this.payload, socksUdpDatagram.payload)) {
            return false;
        }
        return Intrinsics.areEqual(this.clientAddress, socksUdpDatagram.clientAddress);
    }

    @Override
    public final int hashCode() {
        // Combines the three field hashes with multiplier 31, in the order target, payload,
        // clientAddress.
        return this.clientAddress.hashCode() + ((Arrays.hashCode(this.payload) + (this.target.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "SocksUdpDatagram(target=" + this.target + ", payload=" + Arrays.toString(this.payload) + ", clientAddress=" + this.clientAddress + ')';
    }
}
