/*
 * Mutable record for one relayed UDP flow. It holds the 16-bit id used in tunnel frames, the
 * client address that replies go to, and whether the flow's first frame has been sent.
 */
package app.tunnel2;

import java.net.InetSocketAddress;

public final class UdpConnection {
    /**
     * resolveConnection overwrites this on each datagram, so replies go to the client's latest
     * source address.
     */
    public InetSocketAddress clientAddress;
    public final int connectionId;
    /**
     * Starts true. pumpUdpToOutput sends flag 2 on the first frame and then sets this to false.
     */
    public boolean isNew;

    public UdpConnection(int connectionId, InetSocketAddress clientAddress) {
        this.connectionId = connectionId;
        this.clientAddress = clientAddress;
        this.isNew = true;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UdpConnection)) {
            return false;
        }
        UdpConnection udpConnection = (UdpConnection) other;
        // equals and hashCode depend on the mutable clientAddress and isNew, so their results
        // change once those fields are updated.
        return this.connectionId == udpConnection.connectionId && this.clientAddress.equals(udpConnection.clientAddress) && this.isNew == udpConnection.isNew;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.isNew) + ((this.clientAddress.hashCode() + (Integer.hashCode(this.connectionId) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "UdpConnection(connectionId=" + this.connectionId + ", clientAddress=" + this.clientAddress + ", isNew=" + this.isNew + ')';
    }
}
