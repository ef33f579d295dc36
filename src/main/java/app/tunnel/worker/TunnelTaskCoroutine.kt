/*
 * Lets the tunnel service measure reachability, and lets the config repository delete or duplicate
 * stored tunnel configs. runAutoPing first works out a label, host and port from the configured
 * auto-ping target, falling back to the target passed in. It then branches on the ordinal of the
 * configured method to run a TCP probe, the tunnel ping or a raw ICMP echo. The ICMP path keeps
 * two pieces of state on the service: a rolling 16-bit sequence counter, and an icmpUnavailable
 * flag that sends later ICMP requests to the TCP probe. The config helpers decode the list stored
 * under CONFIGS_KEY, change it in memory and write it back only into the MutablePreferences they
 * are given.
 */
package app.tunnel.worker

import android.net.Network
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import androidx.datastore.preferences.core.MutablePreferences
import com.braroro.app.data.model.AppSettings
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.service.TunnelForegroundService
import app.service.coroutine.AutoPingResult
import app.data.store.ConfigRepository
import sorting.ConfigComparator
import app.tunnel.AutoPingDestination
import app.tunnel.AutoPingTarget
import app.tunnel.ConfigNameUtils
import app.tunnel.ConfigUtils
import app.tunnel.ConfigValidator
import app.tunnel.NoReply
import tunnel.PingOutcome
import app.tunnel.PingPacketBuilder
import app.tunnel.Reply
import app.tunnel.SocksTunnelClient
import app.tunnel.TunnelHelpers
import app.tunnel.TunnelState
import util.parseAutoPingTarget
import java.io.FileDescriptor
import java.net.Inet6Address
import java.net.InetAddress
import java.util.Locale
import java.util.UUID

/**
 * Wraps probe so that any exception it throws comes back as a failed Result instead of propagating
 * to the caller.
 */
internal suspend fun MatchCollector.runConfigProbe(
    host: String,
    port: Int?,
) = runCatching { probe(host, port) }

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
    val label: String = destination?.label() ?: "Server"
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
    when (settings.autoPingMethod.ordinal) {
        // Method 0 returns a successful TCP probe at once; otherwise it runs the tunnel ping with
        // the parsed destination.
        0 -> {
            val tcpResult: AutoPingResult? = TunnelForegroundService.tcpPing(host, port, this, label)
            if (tcpResult != null && tcpResult.success) {
                return tcpResult
            }
            val tunnelResult: AutoPingResult = pingThroughTunnel(state, destination)
            // When TCP returned a failed result and the tunnel ping also failed, the tunnel's
            // latency and ICMP flag are kept but the method is reported as "TCP/HTTP".
            if (!tunnelResult.success && tcpResult != null) {
                return AutoPingResult(tunnelResult.success, label, "TCP/HTTP", tunnelResult.latencyMs, tunnelResult.icmpUnsupported)
            }
            return tunnelResult
        }
        // Method 1 runs the tunnel ping, without a destination, only when tcpPing returns null; a
        // failed TCP result is returned as it is.
        1 -> {
            val tcpResult: AutoPingResult? = TunnelForegroundService.tcpPing(host, port, this, label)
            if (tcpResult == null) {
                return pingThroughTunnel(state, null)
            }
            return tcpResult
        }
        // Method 2 sends raw ICMP; with no host at all it falls back to the tunnel ping without a
        // destination.
        2 -> {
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
            val outcome: PingOutcome = run {
                // A failing socket call means unprivileged ICMP sockets are not available
                val descriptor: FileDescriptor = try {
                    Os.socket(
                        if (ipv6) OsConstants.AF_INET6 else OsConstants.AF_INET,
                        OsConstants.SOCK_DGRAM,
                        if (ipv6) OsConstants.IPPROTO_ICMPV6 else OsConstants.IPPROTO_ICMP
                    )
                } catch (e: ErrnoException) {
                    // SocksTunnelClient serves here as the outcome that marks a socket that could
                    // not be created.
                    return@run SocksTunnelClient
                }
                // Timing starts before binding and sending, so the reported latency includes both
                // steps.
                val startedAt = SystemClock.elapsedRealtime()
                try {
                    // Binding ties the socket to the network returned by underlyingNetwork rather
                    // than to the default route.
                    network.bindSocket(descriptor)
                    val packet = PingPacketBuilder.build(sequence, ipv6)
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
                is Reply -> AutoPingResult(true, label, "ICMP", outcome.latencyMs, false)
                is NoReply -> AutoPingResult(false, label, "ICMP", outcome.elapsedMs, false)
                // Only this outcome sets icmpUnavailable, and its result reports icmpUnsupported
                // as true.
                SocksTunnelClient -> {
                    icmpUnavailable = true
                    AutoPingResult(false, label, "ICMP", 0L, true)
                }
                else -> throw NoWhenBranchMatchedException()
            }
        }
        // Method 3 always uses the tunnel ping with the destination.
        3 -> {
            return pingThroughTunnel(state, destination)
        }
        else -> throw NoWhenBranchMatchedException()
    }
}

/**
 * Deletes every stored config whose id is in ids and returns how many were removed. Ids that are
 * not in the list are ignored, and a missing key parses from an empty string.
 */
internal fun ConfigRepository.removeConfigs(
    prefs: MutablePreferences,
    ids: HashSet<String>,
): Int {
    val key = ConfigRepository.CONFIGS_KEY
    val stored: String? = prefs[key]
    val configs: List<TunnelConfig> = parseConfigs(stored ?: "")
    val remaining = ArrayList<TunnelConfig>()
    for (config in configs) {
        if (!ids.contains(config.id)) {
            remaining.add(config)
        }
    }
    // The count includes duplicates, so two stored entries sharing one listed id give 2;
    // preferences are rewritten only when this is above zero.
    val removed = configs.size - remaining.size
    if (removed > 0) {
        prefs[key] = encodeConfigs(remaining)
    }
    return removed
}

/**
 * Duplicates the config with sourceId under a fresh UUID and a numbered name, then stores the list
 * sorted by ConfigComparator(2). It throws IllegalArgumentException when the id is missing or the
 * copy fails validation, and in both cases it writes nothing.
 */
@Throws(IllegalArgumentException::class)
internal fun ConfigRepository.addConfigCopy(
    prefs: MutablePreferences,
    sourceId: String,
): TunnelConfig {
    val key = ConfigRepository.CONFIGS_KEY
    val stored: String? = prefs[key]
    val configs: List<TunnelConfig> = parseConfigs(stored ?: "")
    val source: TunnelConfig = configs.firstOrNull { it.id == sourceId }
        ?: throw IllegalArgumentException("Config not found.")
    val newId = UUID.randomUUID().toString()
    var baseName: String = source.name.trim()
    // A blank or whitespace-only name is numbered as "Config".
    if (baseName.isBlank()) {
        baseName = "Config"
    }
    // When the base-name pattern matches, its first group replaces the name, unless that group is
    // blank after trimming.
    ConfigNameUtils.BASE_NAME_REGEX.matchEntire(baseName)
        ?.groupValues?.get(1)?.trimEnd()?.takeUnless { it.isBlank() }
        ?.let { baseName = it }
    // Strip any number of existing index suffixes before numbering the copy
    while (true) {
        // Each pass keeps the pattern's first group. The loop ends when the pattern stops matching
        // or the group would be blank, so the name never becomes empty.
        val stripped: String = ConfigNameUtils.INDEX_SUFFIX_REGEX.matchEntire(baseName)
            ?.groupValues?.get(1)?.trimEnd()?.takeUnless { it.isBlank() }
            ?: break
        baseName = stripped
    }
    // Names are compared trimmed and lowercased in Locale.ROOT, so the numbering ignores case.
    val usedNames = LinkedHashSet<String>()
    for (config in configs) {
        usedNames.add(config.name.trim().lowercase(Locale.ROOT))
    }
    // The lowest free index is taken: with "Work (1)" and "work (2)" stored and a base of "Work",
    // the copy is named "Work (3)".
    var index = 1
    while (usedNames.contains("$baseName ($index)".lowercase(Locale.ROOT))) {
        index++
    }
    // createdAt is reset to now and lastConnectedAt is cleared, so the copy does not inherit the
    // source's connection time; normalize runs first, so validation checks exactly what gets
    // stored.
    val copy: TunnelConfig = ConfigUtils.normalize(
        source.copy(
            id = newId,
            name = "$baseName ($index)",
            createdAt = System.currentTimeMillis(),
            lastConnectedAt = null,
        )
    )
    val validation = ConfigValidator.validate(copy)
    if (!validation.valid) {
        throw IllegalArgumentException(validation.errors.joinToString("\n"))
    }
    // The whole list is re-encoded after sorting, so the copy's position depends on the comparator
    // and not on insertion order.
    prefs[key] = encodeConfigs((configs + copy).sortedWith(ConfigComparator(2)))
    return copy
}
