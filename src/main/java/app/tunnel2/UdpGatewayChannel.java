/*
 * Bundles a JSch direct TCP/IP channel with the host and port it targets and its input and output
 * streams. Equality and hashing cover all five fields.
 */
package app.tunnel2;

import com.jcraft.jsch.ChannelDirectTCPIP;

import kotlin.jvm.internal.Intrinsics;

import java.io.InputStream;
import java.io.OutputStream;

public final class UdpGatewayChannel {
    public final ChannelDirectTCPIP channel;
    public final InputStream input;
    public final String host;
    public final OutputStream output;
    public final int port;

    public UdpGatewayChannel(ChannelDirectTCPIP channel, String host, int port, InputStream inputStream, OutputStream outputStream) {
        // Only host is null-checked, but hashCode calls hashCode on every field, so hashing needs
        // channel and both streams to be non-null as well.
        Intrinsics.checkNotNullParameter(host, "host");
        this.channel = channel;
        this.host = host;
        this.port = port;
        this.input = inputStream;
        this.output = outputStream;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UdpGatewayChannel)) {
            return false;
        }
        UdpGatewayChannel udpGatewayChannel = (UdpGatewayChannel) other;
        // The channel and the streams are compared by their own equals.
        return Intrinsics.areEqual(this.channel, udpGatewayChannel.channel) && Intrinsics.areEqual(this.host, udpGatewayChannel.host) && this.port == udpGatewayChannel.port && Intrinsics.areEqual(this.input, udpGatewayChannel.input) && Intrinsics.areEqual(this.output, udpGatewayChannel.output);
    }

    @Override
    public final int hashCode() {
        // Chains the five field hashes with multiplier 31, in the order channel, host, port,
        // input, output.
        return this.output.hashCode() + ((this.input.hashCode() + (Integer.hashCode(this.port) + (this.host.hashCode() + this.channel.hashCode() * 31) * 31) * 31) * 31);
    }

    @Override
    public final String toString() {
        return "UdpGatewayChannel(channel=" + this.channel + ", host=" + this.host + ", port=" + this.port + ", input=" + this.input + ", output=" + this.output + ')';
    }
}
