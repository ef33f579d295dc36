/*
 * Pairs a control socket with a relay address and closes them as one Closeable; only the socket is
 * closed, and the address is plain data.
 */
package app.tunnel;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.net.Socket;
import kotlin.jvm.internal.Intrinsics;

public final class SocksUdpAssociation implements Closeable {
    public final Socket controlSocket;
    public final InetSocketAddress relayAddress;

    public SocksUdpAssociation(Socket controlSocket, InetSocketAddress relayAddress) {
        this.controlSocket = controlSocket;
        this.relayAddress = relayAddress;
    }

    /**
     * Any Throwable from closing the socket is caught and wrapped in a discarded failure result,
     * so close never throws and can run more than once.
     */
    public final void close() {
        try {
            this.controlSocket.close();
        } catch (Throwable th) {
            kotlin.ResultKt.createFailure(th);
        }
    }

    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof SocksUdpAssociation)) {
            return false;
        }
        SocksUdpAssociation socksUdpAssociation = (SocksUdpAssociation) object;
        // java.net.Socket does not override equals, so two associations are equal only when they
        // share the same socket object and have equal addresses.
        if (!Intrinsics.areEqual(this.controlSocket, socksUdpAssociation.controlSocket)) {
            return false;
        }
        return Intrinsics.areEqual(this.relayAddress, socksUdpAssociation.relayAddress);
    }

    public final int hashCode() {
        return this.relayAddress.hashCode() + this.controlSocket.hashCode() * 31;
    }

    public final String toString() {
        return "SocksUdpAssociation(controlSocket=" + this.controlSocket + ", relayAddress=" + this.relayAddress + ")";
    }
}
