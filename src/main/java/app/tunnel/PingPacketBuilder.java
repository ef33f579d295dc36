/*
 * Builds ICMP echo packets: an 8-byte header with the sequence number stored big-endian in bytes
 * 6-7, followed by a fixed payload. Identifier bytes 4-5 stay zero.
 */
package app.tunnel;

import java.nio.charset.StandardCharsets;
import kotlin.jvm.internal.Intrinsics;

public abstract class PingPacketBuilder {
  public static final byte[] PING_PAYLOAD;

  public static byte[] buildPingPacket(int sequence, boolean isEchoReply) {
    int PING_PAYLOAD_LEN = PING_PAYLOAD.length;
    byte[] packet = new byte[8 + PING_PAYLOAD_LEN];
    packet[0] = (byte) (isEchoReply ? 0x80 : 0x08);  // ICMP type: 128 is the ICMPv6 echo request, 8 the ICMPv4 one
    packet[6] = (byte) ((sequence >> 8) & 0xFF);
    packet[7] = (byte) (sequence & 0xFF);
    System.arraycopy(PING_PAYLOAD, 0, packet, 8, PING_PAYLOAD_LEN);
    // Only the type-8 packet gets a checksum here. For the type-128 packet, bytes 2-3 stay zero,
    // because an ICMPv6 checksum also covers an IP pseudo-header that this method does not have.
    if (!isEchoReply) {
      // Internet checksum over the whole packet
      long sum = 0; int i = 0, packetLen = packet.length;
      // The sum adds 16-bit big-endian words. An odd final byte counts as the high byte of a
      // zero-padded word.
      while (i + 1 < packetLen) {
        sum += ((packet[i] & 0xFF) << 8) | (packet[i + 1] & 0xFF);
        i += 2;
      }
      if (i < packetLen) sum += (packet[i] & 0xFF) << 8;
      while (sum >> 16 != 0) sum = (sum & 0xFFFF) + (sum >> 16);
      // Before this line, carries are folded back in, so 0x12345 becomes 0x2345+1=0x2346. Here the
      // one's complement of that result is stored big-endian in bytes 2-3.
      int chk = (int) (~sum & 0xFFFF); packet[2] = (byte) (chk >> 8); packet[3] = (byte) (chk & 0xFF);
    }
    return packet;
  }

  static {
    byte[] bytes = "1FTunnel-ping".getBytes(StandardCharsets.UTF_8);
    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
    PING_PAYLOAD = bytes;
  }
}
