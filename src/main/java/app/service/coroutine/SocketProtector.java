/*
 * Function object that asks a VpnService to protect one socket and returns the boxed boolean from
 * protect. socketType 0 treats the argument as a stream Socket; any other value treats it as a
 * DatagramSocket. protect is the typed entry point and unboxes what invoke returns.
 */
package app.service.coroutine;

import android.net.VpnService;

import java.net.DatagramSocket;
import java.net.Socket;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SocketProtector implements Function1<Object, Object> {
    /**
     * The argument passed to invoke must match this choice, or the cast throws ClassCastException
     * before protect is reached.
     */
    public final int socketType;
    public final VpnService vpnService;

    public SocketProtector(VpnService tunnelVpnService, int socketType) {
        this.socketType = socketType;
        this.vpnService = tunnelVpnService;
    }

    @Override
    public final Object invoke(Object value) {
        boolean protect;
        int type = this.socketType;
        VpnService service = this.vpnService;
        switch (type) {
            case 0:
                Socket socket = (Socket) value;
                // A null socket throws here, before the VPN service is called.
                Intrinsics.checkNotNullParameter(socket, "socket");
                protect = service.protect(socket);
                break;
            default:
                DatagramSocket datagramSocket = (DatagramSocket) value;
                Intrinsics.checkNotNullParameter(datagramSocket, "socket");
                protect = service.protect(datagramSocket);
                break;
        }
        return protect;
    }

    /** The same as invoke, typed: whether the VPN service protected the socket. */
    public final boolean protect(Object socket) {
        // The unboxing cast holds because both branches of invoke return a Boolean.
        return (Boolean) invoke(socket);
    }
}
