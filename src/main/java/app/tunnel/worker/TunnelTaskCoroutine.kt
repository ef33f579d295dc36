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
internal suspend fun TunnelStatsFragment.runConfigProbe(
    host: String,
    port: Int?,
) = runCatching { probe(host, port) }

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
    val copy: TunnelConfig = ConfigUtils.withFingerprint(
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
