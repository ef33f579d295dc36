/*
 * Forwards datagrams from the inbound socket, through the outbound socket, to whatever address is
 * currently in peers[0]. It runs until the relay stops or this task's stop flag is set. Each
 * forwarded packet's length is added to the download counter and reported through the relay.
 */
package app.tunnel;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UdpRelayTask implements Runnable {
    public final LoadBalanceRelay relay;
    public final DatagramSocket inbound;
    public final DatagramSocket outbound;
    public final InetSocketAddress[] peers;
    public final AtomicBoolean stopped;
    public final GatewayCounters stats;

    public UdpRelayTask(LoadBalanceRelay relay, DatagramSocket inbound, DatagramSocket outbound, InetSocketAddress[] peers, AtomicBoolean stopped, GatewayCounters stats) {
        this.relay = relay;
        this.inbound = inbound;
        this.outbound = outbound;
        this.peers = peers;
        this.stopped = stopped;
        this.stats = stats;
    }

    @Override
    public final void run() {
        LoadBalanceRelay relay = this.relay;
        DatagramSocket inbound = this.inbound;
        DatagramSocket outbound = this.outbound;
        InetSocketAddress[] peers = this.peers;
        AtomicBoolean stopped = this.stopped;
        GatewayCounters stats = this.stats;
        // One buffer is reused; creating a fresh packet on each pass resets its length to the full
        // 65535 bytes, which receive would otherwise leave at the last packet's size.
        byte[] buffer = new byte[65535];
        while (relay.running.get() && !stopped.get()) {
            DatagramPacket packet = new DatagramPacket(buffer, 65535);
            try {
                inbound.receive(packet);
                InetSocketAddress target;
                // The first slot is read while holding the array's monitor, so a writer that also
                // locks peers is seen consistently.
                synchronized (peers) {
                    target = peers[0];
                }
                // Packets are dropped until a peer is known
                if (target == null) {
                    continue;
                }
                outbound.send(new DatagramPacket(packet.getData(), packet.getLength(), target));
            } catch (Exception e) {
                // A closed socket ends the task; other errors drop this packet and keep forwarding.
                if (inbound.isClosed() || outbound.isClosed()) {
                    return;
                }
                continue;
            }
            // Only packets that were sent reach this point; dropped ones are not counted.
            stats.downloadBytes.addAndGet(packet.getLength());
            relay.reportStats(false);
        }
    }
}
