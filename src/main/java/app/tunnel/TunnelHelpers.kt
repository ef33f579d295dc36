/*
 * Validates and normalises user-entered tunnel settings (SlowDNS resolvers and keys, hostnames, IP
 * literals, domains, UDP gateway ports, Xray options) and covers runtime chores: sizing a
 * connection limit, waiting for ICMP echo replies, permission and app-op checks, theme switching,
 * stream copying and one-line error text. The top-level functions keep no state;
 * isValidSlowDnsResolver is a throw-catching wrapper over parseSlowDnsResolver, and
 * resolveServerName falls back through parseOneringHost. TunnelHelpers re-exposes the functions as
 * @JvmStatic members and holds the only shared state, volatile fields that callers write and read
 * across threads.
 */
package app.tunnel

import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import android.text.TextUtils
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationManagerCompat
import app.tunnel2.UdpGatewayConfig
import app.util.Checks
import com.braroro.app.data.model.AppSettings
import com.braroro.app.data.model.ConfigFieldLocks
import com.braroro.app.data.model.ConfigLockField
import com.braroro.app.data.model.ThemeMode
import com.braroro.app.data.model.TlsMode
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.data.model.XrayConfig
import com.braroro.app.data.model.XrayNetwork
import java.io.Closeable
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.Reader
import java.io.StringWriter
import java.net.Inet6Address
import java.net.InetAddress
import java.net.SocketException
import java.net.URI
import java.util.Objects

fun parseSlowDnsResolver(raw: String): Resolver {
    val value = raw.trim()
    // Forbidden characters are rejected before URI parsing, so they can never reach the resolver
    // address.
    require(value.isNotBlank() && value.none { Checks.isForbiddenChar(it) }) { "Invalid SlowDNS resolver." }
    val uri = runCatching {
        val normalized = if ("://" in value) {
            value
        } else {
            val colonCount = value.count { it == ':' }
            if (colonCount > 1 && !value.startsWith("[")) "udp://[$value]" else "udp://$value"
        }
        URI(normalized)
    }.getOrNull() ?: throw IllegalArgumentException("Invalid SlowDNS resolver.")
    // The brackets are stripped so the blank check and the later IPv6 test see the plain address.
    val host = uri.host?.removeSurrounding("[", "]").orEmpty()
    require(host.isNotBlank() && uri.rawUserInfo == null && uri.fragment == null) { "Invalid SlowDNS resolver." }
    val scheme = uri.scheme.lowercase()
    val defaultPort = when (scheme) {
        "udp" -> 53
        "tcp" -> 53
        "tls", "dot" -> 853
        "https" -> 443
        else -> throw IllegalArgumentException("Invalid SlowDNS resolver.")
    }
    // URI reports -1 when no port was given; the default port for the scheme is then used.
    require(uri.port == -1 || uri.port in 1..65535) { "Invalid SlowDNS resolver." }
    return if (scheme == "https") {
        // A DoH resolver keeps its whole URI, query included, and must have a path such as
        // "/dns-query"; the first Resolver argument stays empty.
        require(uri.path.isNullOrBlank().not() && uri.path.startsWith("/")) { "Invalid SlowDNS resolver." }
        Resolver("", uri.toASCIIString())
    } else {
        require(uri.path.isNullOrEmpty() && uri.query == null) { "Invalid SlowDNS resolver." }
        val formattedHost = if (":" in host) "[$host]" else host
        val port = if (uri.port == -1) defaultPort else uri.port
        Resolver(
            when (scheme) {
                "udp" -> "-udp"
                "tcp" -> "-tcp"
                else -> "-dot"
            },
            "$formattedHost:$port",
        )
    }
}

fun Context.recommendedConnectionLimit(): Int {
    val activityManager = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val memoryInfo = ActivityManager.MemoryInfo().also(activityManager::getMemoryInfo)
    val totalMemory = memoryInfo.totalMem
    val isLowRamDevice = activityManager.isLowRamDevice
    // Reads the process's open-file limit and falls back to -1 when the file can't be read or no
    // number is parsed.
    val openFileLimit = runCatching {
        File("/proc/self/limits").readLines()
            .firstOrNull { it.startsWith("Max open files") }
            ?.split(Regex(""))
            ?.getOrNull(1)
            ?.trim()
            ?.toLongOrNull()
    }.getOrNull() ?: -1L

    // Low-RAM devices get 128, 4 GiB or more gets 512, and 2 to 4 GiB, or an unknown total, gets
    // 256.
    val memoryBasedLimit = when {
        isLowRamDevice -> 128
        totalMemory >= 4L * 1024 * 1024 * 1024 -> 512
        totalMemory <= 0L || totalMemory >= 2L * 1024 * 1024 * 1024 -> 256
        else -> 128
    }
    if (openFileLimit <= 0L) return memoryBasedLimit

    val fdReserve = 256L
    // Half of what is left after 256 reserved descriptors, but never below 128: a limit of 1024
    // gives 384, so a 4 GiB device returns min(512, 384) = 384; a limit of 300 gives 128.
    val fdDerivedLimit = ((openFileLimit - fdReserve) / 2).coerceAtLeast(128)
    return minOf(memoryBasedLimit.toLong(), fdDerivedLimit).toInt()
}

/** Waits up to 3 s for an ICMP echo reply (type 0, or 129 for IPv6) carrying the given sequence number. */
@Throws(SocketException::class, ErrnoException::class)
fun pollForPacket(
    descriptor: FileDescriptor,
    expectIpv6: Boolean,
    sequence: Int,
    startTime: Long,
): ProbeOutcome {
    val buffer = ByteArray(512)
    var result: ProbeOutcome? = null
    while (true) {
        if (result != null) break
        // The 3000 ms budget is shared by every poll, so packets that don't match shrink the wait
        // instead of restarting it.
        val remaining = 3000 - startTime.elapsedSince()
        if (remaining <= 0L) result = NoReply(startTime.elapsedSince()) else {
            val pollRequests = Array(1) { StructPollfd() }
            pollRequests[0].fd = descriptor
            pollRequests[0].events = OsConstants.POLLIN.toShort()
            // Each readable packet is read; those that are too short, of the wrong type or with
            // another sequence are dropped and the loop polls again.
            if (Os.poll(pollRequests, remaining.toInt()) > 0) {
                val count = Os.recvfrom(descriptor, buffer, 0, buffer.size, 0, null)
                if (count >= 8 && count <= buffer.size) {
                    val responseType = buffer[0].toInt() and 0xFF
                    val expectedType = if (expectIpv6) 129 else 0
                    // The ICMP sequence is the big-endian 16-bit field at bytes 6 and 7; the
                    // expected value is masked to 16 bits, so sequence 65537 matches a reply with
                    // 1.
                    val responseSequence = (buffer[6].toInt() and 0xFF shl 8) or (buffer[7].toInt() and 0xFF)
                    if (responseType == expectedType && responseSequence == (sequence and 0xFFFF)) result = Reply(startTime.elapsedSince())
                }
            }
        }
    }
    return result!!
}

/**
 * The receiver must be a SystemClock.elapsedRealtime() reading; the result is clamped to zero.
 */
fun Long.elapsedSince(): Long = (SystemClock.elapsedRealtime() - this).coerceAtLeast(0L)

fun checkSelfPermission(context: Context, permission: String?): Int {
    if (permission == null) throw NullPointerException("permission must be non-null")
    // Before API 33 POST_NOTIFICATIONS is not a runtime permission, so whether notifications are
    // enabled stands in as 0 (granted) or -1 (denied).
    if (Build.VERSION.SDK_INT < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
        return if (NotificationManagerCompat.from(context).areNotificationsEnabled()) 0 else -1
    }
    return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
}

/** Returns 0 when granted, -1 when denied and -2 when the matching app op is not allowed. */
fun checkPermissionWithAppOps(context: Context, permission: String): Int {
    val myPid = android.os.Process.myPid()
    val myUid = android.os.Process.myUid()
    var packageName: String? = context.packageName
    // A denied permission returns -1 before any app op is checked; a permission with no app op
    // counts as granted.
    if (context.checkPermission(permission, myPid, myUid) == -1) return -1
    val op = AppOpsManager.permissionToOp(permission) ?: return 0
    // With no package name on the context, the first package for this uid is used, or -1 if the
    // uid has none.
    if (packageName == null) {
        val packagesForUid = context.packageManager.getPackagesForUid(myUid)
        if (packagesForUid == null || packagesForUid.isEmpty()) return -1
        packageName = packagesForUid[0]
    }
    val currentUid = android.os.Process.myUid()
    val currentPackage = context.packageName
    val mode = if (currentUid == myUid && Objects.equals(currentPackage, packageName)) {
        // On API 29 and later the op is checked for the calling uid first and, only if that allows
        // it, again for this uid with the context's op package.
        if (Build.VERSION.SDK_INT >= 29) {
            val manager = context.getSystemService(AppOpsManager::class.java)!!
            var checked = manager.checkOpNoThrow(op, Binder.getCallingUid(), packageName)
            if (checked == 0) checked = manager.checkOpNoThrow(op, myUid, context.opPackageName)
            checked
        } else {
            context.getSystemService(AppOpsManager::class.java)!!.noteProxyOpNoThrow(op, packageName)
        }
    } else {
        context.getSystemService(AppOpsManager::class.java)!!.noteProxyOpNoThrow(op, packageName)
    }
    // Any mode other than allowed, including ignored or errored, yields -2.
    return if (mode != 0) -2 else 0
}

fun resolveServerName(config: XrayConfig): String {
    // An Onering host takes precedence, then a non-blank SNI as given, then the configured host.
    return parseOneringHost(config.sni) ?: config.sni?.takeIf(String::isNotBlank) ?: config.host
}

/**
 * Expects "onering:<host>:<key>", e.g. "onering:edge.example:abc" gives "edge.example"; the prefix
 * match is case-sensitive and the host ends at the first colon after it.
 */
fun parseOneringHost(sni: String?): String? {
    val value = sni?.trim().orEmpty()
    if (!value.startsWith("onering:")) return null
    val endpoint = value.removePrefix("onering:")
    val separator = endpoint.indexOf(':')
    // The colon must have at least one character before and after it, or null is returned.
    if (separator <= 0 || separator >= endpoint.length - 1) return null
    val host = endpoint.substring(0, separator).trim()
    val publicKey = endpoint.substring(separator + 1).trim()
    if (host.isBlank() || publicKey.isBlank()) return null
    return host
}

fun buildUdpGateway(settings: AppSettings): UdpGatewayConfig {
    // Any run of non-digits separates ports, and out-of-range values and duplicates are dropped:
    // "53, 5300;70000 53" gives [53, 5300]. At most eight ports are kept.
    val ports = settings.udpGatewayPorts
        .split(Regex("[^0-9]+"))
        .mapNotNull(String::toIntOrNull)
        .filter { it in 1..65535 }
        .distinct()
        .take(8)
    // The gateway is enabled only when the setting is on and at least one valid port is left.
    return UdpGatewayConfig(
        settings.udpGatewayEnabled && ports.isNotEmpty(),
        settings.udpGatewayHost.ifBlank { "" },
        ports,
    )
}

fun checkXrayForSlowDns(config: XrayConfig): String? {
    // Checks run in order and only the first failing rule's message is returned; null means the
    // config can run over SlowDNS.
    return when {
        config.network != XrayNetwork.WS || config.security != TlsMode.NONE -> "SlowDNS for Xray requires WebSocket without TLS."
        !config.flow.isNullOrBlank() || !config.realityPublicKey.isNullOrBlank() || !config.shortId.isNullOrBlank() || !config.spiderX.isNullOrBlank() -> "SlowDNS for Xray does not support REALITY or flow."
        config.sni?.trim()?.startsWith("onering:", ignoreCase = true) == true -> "SlowDNS for Xray does not support Onering."
        else -> null
    }
}

fun setThemeMode(theme: ThemeMode) {
    val state = when (theme) {
        ThemeMode.SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        ThemeMode.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
        ThemeMode.DARK -> AppCompatDelegate.MODE_NIGHT_YES
    }
    // Only the four modes AppCompatDelegate accepts are applied.
    if (state !in intArrayOf(
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
            AppCompatDelegate.MODE_NIGHT_AUTO_TIME,
            AppCompatDelegate.MODE_NIGHT_NO,
            AppCompatDelegate.MODE_NIGHT_YES,
        )
    ) return
    // Returns early when the mode is already set, so live delegates are not re-applied needlessly.
    if (AppCompatDelegate.getDefaultNightMode() == state) return

    // Also re-applies day/night to every live delegate.
    AppCompatDelegate.setDefaultNightMode(state)
}

@Throws(IOException::class)
fun copyStream(input: InputStream, output: FileOutputStream): Long {
    // Copies until read returns -1, neither stream is closed, and the byte count is returned.
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var total = 0L
    var read = input.read(buffer)
    while (read >= 0) {
        output.write(buffer, 0, read)
        total += read
        read = input.read(buffer)
    }
    return total
}

@Throws(IOException::class)
fun Closeable?.closeSafely(suppressed: Throwable?) {
    if (this == null) return
    // With no pending error, a failure from close propagates; otherwise it is added to the pending
    // error as suppressed, so the original error stays the one thrown.
    if (suppressed == null) {
        close()
    } else {
        try {
            close()
        } catch (error: Throwable) {
            suppressed.addSuppressed(error)
        }
    }
}

fun isValidHostname(raw: String): Boolean {
    val value = raw.trim()
    // IP literals pass as they are; otherwise each dot label must be 1 to 63 letters, digits or
    // inner hyphens, so "-a.com" and a trailing dot both fail. Letters and digits are not limited
    // to ASCII here.
    return value.isNotBlank() && value.length <= 253 && (value.isIPAddress() || value.split('.').all {
        it.isNotBlank() && it.length <= 63 && it.first().isLetterOrDigit() && it.last().isLetterOrDigit()
            && it.all { c -> c == '-' || c.isLetterOrDigit() }
    })
}

fun String.isIPAddress(): Boolean {
    val octets = split('.')
    if (octets.size == 4 && octets.all {
            it.isNotBlank() && it.length <= 3 && it.all(Char::isDigit) && it.toIntOrNull() in 0..255
        }
    ) return true

    // Only strings with a colon are tried as IPv6, and only an Inet6Address result counts.
    return contains(':')
        && (runCatching { InetAddress.getByName(this) }.getOrNull() as? Inet6Address) != null
}

fun isFriendlyDomain(value: String): Boolean {
    val domain = value.removeSuffix(".")
    val labels = domain.split('.')
    // One trailing dot is dropped; at least two ASCII labels and at most 100 characters are
    // required, so "localhost" fails.
    return domain.length <= 100 && labels.size >= 2 && labels.all(String::isDomainPart)
}

fun describeThrowable(prefix: String?, error: Throwable): String {
    // Walks to the deepest cause, and the seen set ends the walk if the cause chain loops back on
    // itself.
    val seen = linkedSetOf<Throwable>()
    var current = error
    while (true) {
        val next = current.cause
        if (next == null || !seen.add(current)) break
        current = next
    }

    // Prefers the first app frame of the root cause, then of the outer error, then the root's top
    // frame.
    val appFrame = current.stackTrace.firstOrNull { it.className.startsWith("com.braroro.") }
        ?: error.stackTrace.firstOrNull { it.className.startsWith("com.braroro.") }
        ?: current.stackTrace.firstOrNull()
    // A multi-line message is joined into one line of at most 90 characters.
    val detail = current.message?.let { message ->
        message.lineSequence().map { it.trim() }.filter { it.isNotBlank() }.joinToString(" ").take(90)
    }
    val frame = appFrame?.let { " @ ${it.fileName ?: it.className.substringAfterLast('.')}:${it.lineNumber}" }.orEmpty()
    val label = prefix?.takeIf { it.isNotBlank() }?.let { " [$it]" }.orEmpty()
    val name = current::class.java.simpleName.ifBlank { current::class.java.name }
    val reason = detail?.let { ": $it" }.orEmpty()
    // Gives e.g. "IOException: timed out @ Client.kt:42 [ssh]", cut to 200 characters.
    return "$name$reason$frame$label".take(200)
}

fun isValidSlowDnsPublicKey(value: String): Boolean {
    // Requires exactly 64 hex digits with at least one digit not zero.
    return value.matches(Regex("[0-9A-Fa-f]{64}")) && value.any { it != '0' }
}

fun sanitizeDisplayValue(value: String): String {
    // Also removes Unicode format characters, such as zero-width and bidirectional marks, which
    // display as nothing.
    return value.filter { !Checks.isForbiddenChar(it) && !Character.isISOControl(it) && Character.getType(it) != Character.FORMAT.toInt() }
}

private fun String.isDomainPart(): Boolean {
    // Only ASCII letters and digits, with hyphens allowed inside the label.
    return length in 1..63 && Regex("[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?").matches(this)
}

fun exitCodeOrNull(process: Process): Int? {
    // exitValue throws while the process is still running, which is turned into null.
    return runCatching { process.exitValue() }.getOrNull()
}

fun applyConfigLocks(
    config: TunnelConfig,
    selectedLocks: ConfigFieldLocks,
    expiresAt: Long?,
    lockEdits: Boolean,
    blockRoot: Boolean,
    lockExport: Boolean,
): TunnelConfig {
    // Setting an expiry always adds the expiry lock bit to the selected field locks.
    val expiryBit = if (expiresAt == null) 0 else ConfigLockField.EXPIRY.bit
    val locks = ConfigFieldLocks(selectedLocks.mask or expiryBit)
    // blockRoot can only be turned on here, never off. A null expiresAt clears any old expiry, and
    // the checksum is cleared because the content has changed.
    return config.copy(
        locked = locks.isNotEmpty() || lockEdits || lockExport,
        blockRoot = config.blockRoot || blockRoot,
        expiredAt = expiresAt,
        fieldLocks = locks,
        checksum = null,
    )
}

@Throws(IOException::class)
fun readFully(reader: Reader): String {
    val writer = StringWriter()
    val buffer = CharArray(8192)
    // Reads in 8 KiB chunks until -1 and leaves the reader open.
    var read = reader.read(buffer)
    while (read >= 0) {
        writer.write(buffer, 0, read)
        read = reader.read(buffer)
    }
    return writer.toString()
}

fun isValidSlowDnsResolver(value: String): Boolean {
    // Any exception from parsing counts as invalid, not only IllegalArgumentException.
    return runCatching { parseSlowDnsResolver(value) }.isSuccess
}

fun startServiceCompat(context: Context, intent: Intent) {
    // From API 26 the service is started as a foreground service and must then call
    // startForeground promptly.
    if (Build.VERSION.SDK_INT >= 26) {
        context.startForegroundService(intent)
        return
    }
    context.startService(intent)
}

fun describeExitCode(code: Int): String {
    // Exit codes above 128 mean death by signal 128 + n, e.g. 137 = 128 + 9 (SIGKILL) and 139 =
    // 128 + 11 (SIGSEGV).
    val signal = when (code) {
        132 -> "SIGILL"
        137 -> "SIGKILL"
        139 -> "SIGSEGV"
        159 -> "SIGSYS"
        134 -> "SIGABRT"
        135 -> "SIGBUS"
        else -> null
    }
    return if (signal != null) "exit code $code, $signal" else "exit code $code"
}

/** The helpers above under the names their Java and Kotlin callers use. */
object TunnelHelpers {
    /**
     * The running VPN service's socket protectors (TunnelVpnService sets them while it runs, null
     * otherwise): primaryDispatcher protects a Socket, fallbackDispatcher a DatagramSocket.
     */
    @Volatile
    @JvmField
    var primaryDispatcher: app.service.coroutine.SocketProtector? = null

    @Volatile
    @JvmField
    var fallbackDispatcher: app.service.coroutine.SocketProtector? = null

    /** The connection limit, worked out at most once per process (AppServices). */
    @Volatile
    @JvmField
    var cachedValue: Int? = null

    @JvmStatic fun applyTheme(theme: ThemeMode) = setThemeMode(theme)

    /**
     * A null permission still throws NullPointerException.
     */
    @JvmStatic fun checkPermissionCompat(context: Context, permission: String?): Int = checkSelfPermission(context, permission)

    @JvmStatic fun checkOpPermission(context: Context, permission: String): Int = checkPermissionWithAppOps(context, permission)

    @JvmStatic fun startServiceCompat(context: Context, intent: Intent) = app.tunnel.startServiceCompat(context, intent)

    @JvmStatic fun recommendedConnectionLimit(context: Context): Int = context.recommendedConnectionLimit()

    @JvmStatic
    @Throws(IOException::class)
    fun closeSafely(closeable: Closeable?, suppressed: Throwable?) = closeable.closeSafely(suppressed)

    @JvmStatic fun isValidHostname(raw: String): Boolean = app.tunnel.isValidHostname(raw)

    @JvmStatic fun isValidIpAddress(value: String): Boolean = value.isIPAddress()

    @JvmStatic fun isValidDomain(value: String): Boolean = isFriendlyDomain(value)

    @JvmStatic fun isValidSlowDnsPublicKey(value: String): Boolean = app.tunnel.isValidSlowDnsPublicKey(value)

    @JvmStatic fun isValidSlowDnsResolver(value: String): Boolean = app.tunnel.isValidSlowDnsResolver(value)

    @JvmStatic fun stripControlChars(value: String): String = sanitizeDisplayValue(value)

    @JvmStatic
    fun withExpiryLock(
        config: TunnelConfig,
        selectedLocks: ConfigFieldLocks,
        expiresAt: Long?,
        lockEdits: Boolean,
        blockRoot: Boolean,
        lockExport: Boolean,
    ): TunnelConfig = applyConfigLocks(config, selectedLocks, expiresAt, lockEdits, blockRoot, lockExport)

    @JvmStatic fun resolveServerName(config: XrayConfig): String = app.tunnel.resolveServerName(config)

    /**
     * Returns only the host of an "onering:" SNI, otherwise null.
     */
    @JvmStatic fun parseSniHost(sni: String?): String? = parseOneringHost(sni)

    @JvmStatic fun checkXrayForSlowDns(config: XrayConfig): String? = app.tunnel.checkXrayForSlowDns(config)

    @JvmStatic fun buildUdpGateway(settings: AppSettings): UdpGatewayConfig = app.tunnel.buildUdpGateway(settings)

    @JvmStatic fun describeError(prefix: String?, error: Throwable): String = describeThrowable(prefix, error)

    @JvmStatic
    @Throws(SocketException::class, ErrnoException::class)
    fun awaitReply(descriptor: FileDescriptor, expectIpv6: Boolean, sequence: Int, startTime: Long): ProbeOutcome =
        pollForPacket(descriptor, expectIpv6, sequence, startTime)

    /**
     * startTime must come from SystemClock.elapsedRealtime().
     */
    @JvmStatic fun elapsedSince(startTime: Long): Long = startTime.elapsedSince()
}
