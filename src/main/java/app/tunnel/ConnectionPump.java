/*
 * Moves traffic for a LAN gateway and a load-balance relay, with run() picking one of four jobs by
 * kind. Kind 0 forwards each UDP datagram received on one socket to the address held in a one-slot
 * peer array, sending through a second socket and counting bytes on the gateway. Kinds 1 and 2
 * block on a control stream and, once it ends or fails, set the stop flag and close both datagram
 * sockets, so a forwarder blocked in receive on the same socket gets an exception and returns. Any
 * other kind copies one TCP socket's input to another socket and then counts down a latch.
 */
package app.tunnel;

import app.ui.binding.ResultUtils;

import kotlin.jvm.internal.Intrinsics;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConnectionPump implements Runnable {
   public final int kind;
   public final Closeable owner;
   public final Object primary;
   public final Closeable secondary;
   public final Object extra;
   public final Object flag;

   public ConnectionPump(Closeable owner, Object primary, Closeable secondary, Object extra, Object flag, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.primary = primary;
      this.secondary = secondary;
      this.extra = extra;
      this.flag = flag;
   }

   /**
    * Watcher constructor: the parameter order differs from the field order, so the stream lands in
    * extra and the two sockets in primary and secondary.
    */
   public ConnectionPump(Closeable owner, AtomicBoolean flag, DataInputStream stream, DatagramSocket socket, DatagramSocket otherSocket, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.flag = flag;
      this.extra = stream;
      this.primary = socket;
      this.secondary = otherSocket;
   }

   private void forwardDatagrams() {
      LanGateway gateway = (LanGateway)this.owner;
      DatagramSocket source = (DatagramSocket)this.primary;
      DatagramSocket target = (DatagramSocket)this.secondary;
      InetSocketAddress[] peer = (InetSocketAddress[])this.extra;
      AtomicBoolean stopped = (AtomicBoolean)this.flag;
      // 65535 bytes covers the largest UDP payload; the buffer can be reused because each datagram
      // is sent before the next receive overwrites it.
      byte[] buffer = new byte[65535];

      while(gateway.running.get() && !stopped.get()) {
         // A fresh packet is needed each pass because receive shrinks a packet's length to the
         // datagram it got, so a reused packet would truncate later, larger datagrams.
         DatagramPacket packet = new DatagramPacket(buffer, 65535);

         try {
            source.receive(packet);
            InetSocketAddress address;
            synchronized(peer) {
               address = peer[0];
            }

            // No peer known yet: drop the packet
            if (address == null) {
               // Dropped packets are not counted, since continue skips the byte tally below.
               continue;
            }

            target.send(new DatagramPacket(packet.getData(), packet.getLength(), address));
         } catch (Exception e) {
            // Any receive or send failure, including a watcher closing the socket, ends forwarding
            // for good.
            return;
         }

         gateway.bytesDown.addAndGet((long)packet.getLength());
         gateway.publishStatus(false);
      }

   }

   // Reads the control stream until it fails or the gateway stops, then closes both sockets
   private void watchGatewayControl() {
      LanGateway gateway = (LanGateway)this.owner;
      AtomicBoolean stopped = (AtomicBoolean)this.flag;
      DataInputStream control = (DataInputStream)this.extra;

      try {
         while(gateway.running.get() && !stopped.get()) {
            try {
               // Bytes read are discarded; a read timeout only loops back to recheck the flags,
               // while end of stream (EOFException) or any other error breaks out.
               control.readUnsignedByte();
            } catch (SocketTimeoutException e) {
               continue;
            } catch (Throwable e) {
               break;
            }
         }
      } finally {
         // The flag is set before the closes so loops sharing it stop instead of retrying; close
         // failures are wrapped and dropped.
         stopped.set(true);

         try {
            ((DatagramSocket)this.primary).close();
         } catch (Throwable e) {
            ResultUtils.createFailure(e);
         }

         try {
            ((DatagramSocket)this.secondary).close();
         } catch (Throwable e) {
            ResultUtils.createFailure(e);
         }
      }

   }

   // Reads the control stream until it fails or the relay stops, then closes both sockets
   private void watchRelayControl() {
      LoadBalanceRelay relay = (LoadBalanceRelay)this.owner;
      AtomicBoolean stopped = (AtomicBoolean)this.flag;
      DataInputStream control = (DataInputStream)this.extra;

      try {
         while(relay.running.get() && !stopped.get()) {
            try {
               control.readUnsignedByte();
            } catch (SocketTimeoutException e) {
               continue;
            } catch (Throwable e) {
               break;
            }
         }
      } finally {
         stopped.set(true);

         try {
            ((DatagramSocket)this.primary).close();
         } catch (Throwable e) {
            ResultUtils.createFailure(e);
         }

         try {
            ((DatagramSocket)this.secondary).close();
         } catch (Throwable e) {
            ResultUtils.createFailure(e);
         }
      }

   }

   public void run() {
      switch (this.kind) {
         case 0:
            this.forwardDatagrams();
            break;
         case 1:
            this.watchGatewayControl();
            break;
         case 2:
            this.watchRelayControl();
            break;
         // Every kind other than 0, 1 and 2, negatives included, pipes sockets.
         default:
            this.pipeSocket();
      }

   }

   private void pipeSocket() {
      LoadBalanceRelay relay = (LoadBalanceRelay)this.owner;
      CountDownLatch done = (CountDownLatch)this.primary;
      Socket source = (Socket)this.secondary;
      Socket target = (Socket)this.extra;
      GatewayCounters counters = (GatewayCounters)this.flag;

      try {
         InputStream input = source.getInputStream();
         Intrinsics.checkNotNullExpressionValue(input, "getInputStream(...)");
         OutputStream output = target.getOutputStream();
         Intrinsics.checkNotNullExpressionValue(output, "getOutputStream(...)");
         relay.copyStream(input, output, counters.downloadBytes);
      } catch (Throwable e) {
         ResultUtils.createFailure(e);
      } finally {
         // The latch counts down even when copying fails, then the target's output is half-closed
         // so its peer reads end of stream while the other direction can still flow.
         done.countDown();

         try {
            target.shutdownOutput();
         } catch (Throwable e) {
            ResultUtils.createFailure(e);
         }
      }

   }
}
