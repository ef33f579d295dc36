/*
 * Pairs a UdpTarget with a payload byte array; hashCode and toString read the array contents.
 */
package app.tunnel2;

import java.util.Arrays;

public final class UdpPacket {
    public final UdpTarget target;
    public final byte[] payload;

    public UdpPacket(UdpTarget target, byte[] payload) {
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UdpPacket)) {
            return false;
        }
        UdpPacket other = (UdpPacket) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(target, other.target)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(payload, other.payload);
    }

    @Override
    public final int hashCode() {
        // target must be non-null. Payload bytes are hashed by content, and a null payload adds 0
        // because Arrays.hashCode(null) is 0.
        int targetHash = target.hashCode() * 31;
        return Arrays.hashCode(payload) + targetHash;
    }

    @Override
    public final String toString() {
        // Arrays.toString prints the bytes as signed decimals, for example [-1, 0].
        String payloadText = Arrays.toString(payload);
        return "UdpGatewayRemote(target=" + target + ", payload=" + payloadText + ")";
    }
}
