/*
 * Destination for a UDP packet, held as an address-type code, raw address bytes and raw port
 * bytes. Equality and hash use the array contents, not the array objects.
 */
package app.tunnel2;

import java.util.Arrays;

public final class UdpTarget {
    public final int addressType;
    public final byte[] address;
    public final byte[] portBytes;

    public UdpTarget(int addressType, byte[] address, byte[] portBytes) {
        this.addressType = addressType;
        this.address = address;
        this.portBytes = portBytes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UdpTarget)) {
            return false;
        }
        UdpTarget other = (UdpTarget) obj;
        if (addressType != other.addressType) {
            return false;
        }
        // Arrays.equals compares element by element and treats two null arrays as equal, so
        // separate copies of the same address match.
        if (!Arrays.equals(address, other.address)) {
            return false;
        }
        return Arrays.equals(portBytes, other.portBytes);
    }

    @Override
    public final int hashCode() {
        int typeHash = Integer.hashCode(addressType) * 31;
        // Combines type, address and port with multiplier 31; Arrays.hashCode gives 0 for a null
        // array.
        int addressHash = (Arrays.hashCode(address) + typeHash) * 31;
        return Arrays.hashCode(portBytes) + addressHash;
    }

    @Override
    public final String toString() {
        String addressText = Arrays.toString(address);
        String portText = Arrays.toString(portBytes);
        return new StringBuilder("UdpTarget(addressType=").append(addressType).append(", address=").append(addressText).append(", portBytes=").append(portText).append(")").toString();
    }
}
