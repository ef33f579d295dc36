/*
 * Runnable that does one of two relay jobs picked by kind. Kind 0 copies a client socket into an
 * upstream socket through the LanGateway's pumpBytes, counting into its bytesDown, then counts
 * down a latch and half-closes upstream. Any other kind drains a buffered stream while the
 * ProxyServer runs, then closes a UDP socket and disconnects the gateway's JSch channel. Each
 * failure is caught and wrapped by ResultUtils.createFailure, and the wrapped result is not used.
 */
package app.tunnel;

import com.jcraft.jsch.Channel;

import app.tunnel2.ProxyServer;
import app.tunnel2.UdpGatewayChannel;
import kotlin.jvm.internal.Intrinsics;
import app.ui.binding.ResultUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

public final class RelayTask implements Runnable {
    public final int kind;
    public final Object source;
    public final Object signal;
    public final Closeable target;
    public final Object peer;

    /**
     * The four object fields mean different things per kind and are cast in run, so a mismatched
     * kind fails with ClassCastException.
     */
    public RelayTask(Object source, Object signal, Closeable target, Object peer, int kind) {
        this.kind = kind;
        this.source = source;
        this.signal = signal;
        this.target = target;
        this.peer = peer;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Copies the client socket's input into the upstream socket, then half-closes upstream.
                LanGateway relay = (LanGateway) source;
                CountDownLatch done = (CountDownLatch) signal;
                Socket client = (Socket) target;
                Socket upstream = (Socket) peer;
                try {
                    InputStream clientIn = client.getInputStream();
                    Intrinsics.checkNotNullExpressionValue(clientIn, "getInputStream(...)");
                    OutputStream upstreamOut = upstream.getOutputStream();
                    Intrinsics.checkNotNullExpressionValue(upstreamOut, "getOutputStream(...)");
                    relay.pumpBytes(clientIn, upstreamOut, relay.bytesDown, upstream);
                } catch (Throwable e) {
                    ResultUtils.createFailure(e);
                } finally {
                    // Counting down in finally releases any thread waiting on the latch even when
                    // the copy throws.
                    done.countDown();

                    try {
                        // Half-closing sends end of stream to the upstream peer while its input
                        // stays open.
                        upstream.shutdownOutput();
                    } catch (Throwable e) {
                        ResultUtils.createFailure(e);
                    }

                }
                return;
            }
            default:
                break;
        }

        // Reads the stream until it ends or the server stops, then closes the UDP socket and the channel.
        ProxyServer server = (ProxyServer) source;
        BufferedInputStream in = (BufferedInputStream) signal;
        DatagramSocket udpSocket = (DatagramSocket) target;
        Channel channel = ((UdpGatewayChannel) peer).channel;

        try {
            // read returns -1 at end of stream; bytes are read and dropped, and running is checked
            // only between reads, so a blocked read delays the stop.
            while (server.running.get() && in.read() >= 0) {
            }
        } catch (Throwable e) {
            ResultUtils.createFailure(e);
        } finally {
            try {
                // Each close has its own try, so a failing socket close still lets the channel
                // disconnect.
                udpSocket.close();
            } catch (Throwable e) {
                ResultUtils.createFailure(e);
            }

            try {
                channel.disconnect();
            } catch (Throwable e) {
                ResultUtils.createFailure(e);
            }
        }
    }
}
