/*
 * Auto-ping for the tunnel service, moved out of TunnelTaskCoroutine.kt so that it builds apart
 * from the config helpers there. runAutoPing works out a label, host and port from the configured
 * auto-ping target, falling back to the target passed in, then runs a TCP probe, the tunnel ping or
 * a raw ICMP echo as the configured method picks. The ICMP path keeps two pieces of state on the
 * service: a rolling 16-bit sequence counter, and an icmpUnavailable flag that sends later ICMP
 * requests to the TCP probe.
 */
package app.tunnel.worker

import android.net.Network
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import com.braroro.app.data.model.AppSettings
import com.braroro.app.service.TunnelForegroundService
import app.service.coroutine.AutoPingResult
import app.service.coroutine.AutoPingSwitchMap
import app.tunnel.AutoPingDestination
import app.tunnel.AutoPingTarget
import app.tunnel.NoReply
import app.tunnel.PingPacketBuilder
import app.tunnel.ProbeOutcome
import app.tunnel.Reply
import app.tunnel.TunnelHelpers
import app.tunnel.TunnelState
import util.parseAutoPingTarget
import java.io.FileDescriptor
import java.net.Inet6Address
import java.net.InetAddress

/** The outcome of an ICMP probe whose socket could not be created (no unprivileged ICMP here). */
private object IcmpUnavailable : ProbeOutcome

/**
 * Host and port stay null when there is neither a configured target nor a passed target, and they
 * are handed on as null to the probes below.
 */
internal suspend fun TunnelForegroundService.runAutoPing(
    state: TunnelState,
    settings: AppSettings,
    target: AutoPingTarget?,
): AutoPingResult {
    // A blank setting counts as unset, so the passed target then supplies the host and port.
    val configuredTarget: String? = settings.autoPingTarget.takeUnless { it.isBlank() }
    val destination: AutoPingDestination? = configuredTarget?.let { parseAutoPingTarget(it) }
    val label: String = destination?.authority() ?: "Server"
    val host: String? = when {
        destination != null -> destination.host
        target != null -> target.host
        else -> null
    }
    // Without an explicit port the destination's scheme decides between HTTP and HTTPS
    val port: Int? = when {
        // For example, a destination with no port and secure == false gets 80, while secure true
        // or null gets 443.
        destination != null -> destination.port ?: if (destination.secure == false) 80 else 443
        target != null -> target.port
        else -> null
    }
    // Case numbers come from the AutoPingMethod table (AUTO 1, TCP 2, ICMP 3, HTTP 4), so each
    // method runs its own probe whatever the enum's order.
    when (AutoPingSwitchMap.`$SwitchMap$com$braroro$app$data$model$AutoPingMethod`[settings.autoPingMethod.ordinal]) {
        // AUTO returns a successful TCP probe at once; otherwise it runs the tunnel ping with
        // the parsed destination.
        1 -> {
            val tcpResult: AutoPingResult? = TunnelForegroundService.tcpPing(host, port, this, label)
            if (tcpResult != null && tcpResult.healthy) {
                return tcpResult
            }
            val tunnelResult: AutoPingResult = pingThroughTunnel(state, destination)
            // When TCP returned a failed result and the tunnel ping also failed, the tunnel's
            // latency and ICMP flag are kept but the method is reported as "TCP/HTTP".
            if (!tunnelResult.healthy && tcpResult != null) {
                return AutoPingResult(tunnelResult.healthy, label, "TCP/HTTP", tunnelResult.durationMillis, tunnelResult.unsupported)
            }
            return tunnelResult
        }
        // TCP runs the tunnel ping, without a destination, only when tcpPing returns null; a
        // failed TCP result is returned as it is.
        2 -> {
            val tcpResult: AutoPingResult? = TunnelForegroundService.tcpPing(host, port, this, label)
            if (tcpResult == null) {
                return pingThroughTunnel(state, null)
            }
            return tcpResult
        }
        // ICMP sends raw ICMP; with no host at all it falls back to the tunnel ping without a
        // destination.
        3 -> {
            val icmpHost: String = host ?: return pingThroughTunnel(state, null)
            // Once the flag has been set below, ICMP is skipped and the TCP probe is used instead,
            // with the tunnel ping as the fallback when TCP returns null.
            if (icmpUnavailable) {
                val tcpResult: AutoPingResult? = TunnelForegroundService.tcpPing(icmpHost, port, this, label)
                if (tcpResult == null) {
                    return pingThroughTunnel(state, destination)
                }
                return tcpResult
            }
            // A missing network or an unresolvable address yields an ICMP failure with zero
            // latency and icmpUnsupported false, so these cases never set icmpUnavailable.
            val network: Network = underlyingNetwork() ?: return AutoPingResult(false, label, "ICMP", 0L, false)
            val address: InetAddress = resolve(network, icmpHost) ?: return AutoPingResult(false, label, "ICMP", 0L, false)
            // The counter is incremented before use and wraps within 16 bits, so 65535 becomes 0;
            // each request gets a new sequence for awaitReply to match.
            icmpSequence = (icmpSequence + 1) and 0xffff
            val sequence: Int = icmpSequence
            // The address family picks both the socket family and the ICMP or ICMPv6 protocol, and
            // is also passed to the packet builder and the reply reader.
            val ipv6: Boolean = address is Inet6Address
            val outcome: ProbeOutcome = run {
                // A failing socket call means unprivileged ICMP sockets are not available
                val descriptor: FileDescriptor = try {
                    Os.socket(
                        if (ipv6) OsConstants.AF_INET6 else OsConstants.AF_INET,
                        OsConstants.SOCK_DGRAM,
                        if (ipv6) OsConstants.IPPROTO_ICMPV6 else OsConstants.IPPROTO_ICMP
                    )
                } catch (e: ErrnoException) {
                    return@run IcmpUnavailable
                }
                // Timing starts before binding and sending, so the reported latency includes both
                // steps.
                val startedAt = SystemClock.elapsedRealtime()
                try {
                    // Binding ties the socket to the network returned by underlyingNetwork rather
                    // than to the default route.
                    network.bindSocket(descriptor)
                    val packet = PingPacketBuilder.buildPingPacket(sequence, ipv6)
                    Os.sendto(descriptor, packet, 0, packet.size, 0, address, 0)
                    TunnelHelpers.awaitReply(descriptor!!, ipv6, sequence, startedAt)
                } catch (e: Exception) {
                    // Any failure in binding, sending or waiting becomes NoReply, carrying the
                    // time elapsed so far.
                    NoReply(TunnelHelpers.elapsedSince(startedAt))
                } finally {
                    // The descriptor is closed on every path, and a failing close is ignored so
                    // that it cannot replace the outcome.
                    runCatching { Os.close(descriptor) }
                }
            }
            return when (outcome) {
                is Reply -> AutoPingResult(true, label, "ICMP", outcome.durationMillis, false)
                is NoReply -> AutoPingResult(false, label, "ICMP", outcome.durationMillis, false)
                // Only this outcome sets icmpUnavailable, and its result reports icmpUnsupported
                // as true.
                IcmpUnavailable -> {
                    icmpUnavailable = true
                    AutoPingResult(false, label, "ICMP", 0L, true)
                }
                else -> throw NoWhenBranchMatchedException()
            }
        }
        // HTTP always uses the tunnel ping with the destination.
        4 -> {
            return pingThroughTunnel(state, destination)
        }
        else -> throw NoWhenBranchMatchedException()
    }
}
