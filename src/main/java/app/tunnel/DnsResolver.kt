/*
 * Resolves host names to addresses for the tunnel code through the system resolver, a carrier
 * network or fixed public servers. resolve drives the work: IP literals return at once, unexpired
 * entries come from resultCache, and otherwise resolver strategies run through resolveAndCache
 * under one shared deadline, which records each non-empty answer in both maps. Bypass lookups use
 * plain UDP or DNS-over-HTTPS, and whichever kind last succeeded is tried first and persisted in
 * shared preferences. When every strategy fails, the host's last good answer is served for a
 * minute; with none, fallbackFailed is set and the lookup throws.
 */
package app.tunnel

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import app.AppServices
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.random.Random

object DnsResolver {
    /**
     * Keyed by the trimmed host string, brackets included; an entry is served only while
     * expiresAtMillis is ahead of elapsedRealtime, and a stale one is removed when read.
     */
    private val resultCache = ConcurrentHashMap<String, CacheEntry>()
    /**
     * Holds the newest non-empty answer per host with no expiry; entries are only overwritten, and
     * they decide both the shorter deadline and the final fallback in resolve.
     */
    private val lastGoodResults = ConcurrentHashMap<String, List<InetAddress>>()
    /**
     * Cached pool, so a system lookup that ignores cancellation ties up its thread without
     * blocking later lookups; daemon threads do not keep the process alive.
     */
    private val executor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "DnsResolver-").apply {
            isDaemon = true
        }
    }
    private val plainServers = listOf("1.1.1.1", "8.8.8.8")
    private val dohServers = listOf(
        DohEndpoint(address = "1.1.1.1", hostname = "cloudflare-dns.com"),
        DohEndpoint(address = "8.8.8.8", hostname = "dns.google")
    )
    private val ipv4Pattern = """^\d{1,3}(\.\d{1,3}){3}$""".toRegex()

    @Volatile
    private var preferDoh: Boolean = runCatching {
        AppServices.appContext.getSharedPreferences("app_dns_resolver", Context.MODE_PRIVATE)
            .getBoolean("prefer_doh", false)
    }.getOrDefault(false)

    @Volatile
    private var fallbackFailed = false

    private data class DohEndpoint(val address: String, val hostname: String)

    @JvmStatic
    @Throws(UnknownHostException::class)
    fun resolve(host: String): List<InetAddress> {
        val normalized = host.trim()
        /**
         * An empty or whitespace-only host fails before any cache or network work.
         */
        if (normalized.isEmpty()) throw UnknownHostException(host)

        val lookupHost = normalized.stripBrackets()
        /**
         * A colon only appears in IPv6 literals, so it routes the string to the literal path;
         * brackets are stripped first so that "[::1]" parses.
         */
        val containsColon = ':' in lookupHost

        // Fast path for IP literals
        if (containsColon || lookupHost.matches(ipv4Pattern)) {
            // A string that looks like a literal but fails to parse gives null and continues to
            // normal resolution.
            val literal = runCatching { InetAddress.getByName(lookupHost) }.getOrNull()
            if (literal != null) return listOf(literal)
        }

        // Check cache
        resultCache[normalized]?.let { cached ->
            if (cached.expiresAtMillis > SystemClock.elapsedRealtime()) {
                return cached.addresses
            }
            resultCache.remove(normalized)
        }

        val fallback = lastGoodResults[normalized]

        // Shorter deadline when a known-good address can be used as a fallback.
        val baseTimeoutMs = if (fallback != null) 8_000L else 15_000L
        val deadline = SystemClock.elapsedRealtime() + baseTimeoutMs

        // Resolving Strategy:
        // 1. If Private DNS is active, try the carrier, then the bypass servers, then the system resolver.
        // 2. Otherwise, try standard system resolution.
        // 3. Fallback to bypass if system failed and we don't have a backup.
        // 4. Use backup if available, else fail.
        val resolved = if (isPrivateDnsActive()) {
            // Each step runs only if the previous one returned null; since resolveWithCarrier
            // itself falls back to bypass, the bypass servers can be queried twice here when the
            // deadline allows.
            resolveAndCache(normalized, deadline) { h, d -> resolveWithCarrier(h, d) }
                ?: resolveAndCache(normalized, deadline) { h, d -> resolveWithBypass(h, d) }
                ?: resolveAndCache(normalized, deadline) { h, d -> resolveWithSystem(h, d) }
        } else {
            // Normal device. Do standard resolution first!
            val standardResult = resolveAndCache(normalized, deadline) { h, d -> resolveWithSystem(h, d) }

            // A successful system answer has already been cached by resolveAndCache.
            if (standardResult != null) return standardResult
            
            // Only fallback to heavy bypass if NO known good IP exists
            if (fallback == null) {
                resolveAndCache(normalized, deadline) { h, d -> resolveWithBypass(h, d) }
            } else null
        }

        if (resolved != null) return resolved
        
        // Final fallback
        if (fallback != null) {
            // The stale answer is cached for 60 s, so repeated calls in that window skip the
            // network instead of waiting out the deadline again.
            resultCache[normalized] = CacheEntry(fallback, SystemClock.elapsedRealtime() + 60_000L)
            return fallback
        }

        fallbackFailed = true
        throw UnknownHostException(host)
    }

    /** False once a lookup has failed every resolver and had no last good answer to fall back on. */
    @JvmStatic
    fun isEnabled(): Boolean = !fallbackFailed

    /**
     * Any throw while reading AppServices.appContext yields null, letting callers treat a missing
     * context as a plain false or no-op.
     */
    private val appContext get() = try { AppServices.appContext } catch (e: Throwable) { null }

    private fun isPrivateDnsActive(): Boolean {
        // Private DNS status is only available from Android 9 (API 28); earlier versions report it
        // as inactive.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        val context = appContext ?: return false
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork ?: return false
            val link = cm.getLinkProperties(network) ?: return false
            // Requires a named Private DNS server, so the automatic mode without a configured
            // hostname does not count as active.
            link.isPrivateDnsActive && !link.privateDnsServerName.isNullOrBlank()
        } catch (e: Throwable) {
            false
        }
    }

    private fun resolveWithCarrier(host: String, deadlineElapsed: Long): List<InetAddress> {
        val now = SystemClock.elapsedRealtime()
        if (now >= deadlineElapsed) return emptyList()
        
        val nw = TunnelDispatcherRegistry.getActiveNetwork()
        if (nw != null) {
            // A single UDP query gets at most 900 ms; with 5 000 ms left it still waits 900 ms,
            // with 400 ms left it waits 400 ms.
            val remainingMs = (deadlineElapsed - now).coerceAtMost(900L).toInt()
            // Query a plain DNS server over the carrier network
            val addrs = runCatching {
                queryUdp(host, InetAddress.getByName(plainServers.first()), remainingMs, nw)
            }.getOrDefault(emptyList())
            if (addrs.isNotEmpty()) return addrs
        }
        
        // If carrier completely fails, fall back to the explicit DNS servers
        return resolveWithBypass(host, deadlineElapsed)
    }

    private fun resolveWithSystem(host: String, deadlineElapsed: Long): List<InetAddress> {
        val remaining = deadlineElapsed - SystemClock.elapsedRealtime()
        if (remaining <= 0) return emptyList()
        // The system lookup gets at most 10 s, so with the 15 s budget about 5 s remain for bypass
        // servers afterwards.
        val per = remaining.coerceAtMost(10_000L)
        if (per <= 0) return emptyList()
        
        val future = executor.submit(HostLookupTask(host))
        return try {
            future.get(per, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // Cancelling interrupts the worker, but the lookup may keep running; the caller simply
            // gets an empty list.
            future.cancel(true)
            emptyList()
        } catch (e: ExecutionException) {
            emptyList()
        }
    }

    private fun resolveWithBypass(host: String, deadlineElapsed: Long): List<InetAddress> {
        // The order follows the last kind that succeeded, so a network that blocks plain DNS on
        // port 53 does not pay the UDP timeouts on every lookup.
        val methods = if (preferDoh) {
            listOf(::queryOverDoh, ::queryOverPlain)
        } else {
            listOf(::queryOverPlain, ::queryOverDoh)
        }
        for (method in methods) {
            // Stops between methods once the shared deadline has passed, so a slow first method
            // cannot push the second past it.
            if (deadlineElapsed - SystemClock.elapsedRealtime() <= 0) break
            val addresses = method(host, deadlineElapsed)
            if (addresses.isNotEmpty()) {
                return addresses
            }
        }
        return emptyList()
    }

    private fun queryOverPlain(host: String, deadlineElapsed: Long): List<InetAddress> {
        for (server in plainServers) {
            val remaining = deadlineElapsed - SystemClock.elapsedRealtime()
            if (remaining <= 0) return emptyList()
            // Each server gets up to 900 ms; with 1 200 ms left the first waits 900 and the second
            // only the remaining 300 or so.
            val timeout = remaining.coerceAtMost(900L)
            val result = runCatching { queryUdp(host, InetAddress.getByName(server), timeout.toInt(), null) }
                .getOrNull()
            if (!result.isNullOrEmpty()) {
                // Recording the success here flips the preference back to UDP after a DoH period.
                setPreferDoh(false)
                return result
            }
        }
        return emptyList()
    }

    private fun queryOverDoh(host: String, deadlineElapsed: Long): List<InetAddress> {
        for (server in dohServers) {
            val remaining = deadlineElapsed - SystemClock.elapsedRealtime()
            if (remaining <= 0) return emptyList()
            // TLS setup needs longer than UDP, so each server gets up to 4 s; with 6 s left the
            // second server has about 2 s.
            val timeout = remaining.coerceAtMost(4_000L)
            val result = runCatching { queryDohServer(host, server, timeout.toInt()) }
                .getOrNull()
            if (!result.isNullOrEmpty()) {
                setPreferDoh(true)
                return result
            }
        }
        return emptyList()
    }

    private fun queryDohServer(
        host: String,
        server: DohEndpoint,
        timeoutMs: Int
    ): List<InetAddress> {
        // DNS-over-HTTPS GET requests carry the query as base64url without padding; id 0 is used
        // here and again when parsing the answer.
        val encoded = Base64.encodeToString(
            SocksTunnelClient.buildDnsQuery(0, host),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )
        Socket().use { socket ->
            // Protect only when both dispatchers are registered; give up if protection fails
            if (TunnelHelpers.primaryDispatcher != null && TunnelHelpers.fallbackDispatcher != null) {
                // The property is read again here, so a null on this second read also makes the
                // lookup give up.
                val dispatcher = TunnelHelpers.primaryDispatcher
                if (dispatcher == null || dispatcher.invoke(socket) != true) {
                    return emptyList()
                }
            }
            socket.soTimeout = timeoutMs
            socket.connect(InetSocketAddress(InetAddress.getByName(server.address), 443), timeoutMs)
            // autoClose is true, so closing the TLS socket also closes the connected TCP socket.
            val ssl = ((SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(
                socket,
                server.hostname,
                443,
                true
            ) as SSLSocket)
            ssl.use {
                it.soTimeout = timeoutMs
                val sslParams = it.sslParameters
                // Turns on hostname checking of the certificate against server.hostname, not the
                // IP address connected to.
                sslParams.endpointIdentificationAlgorithm = "HTTPS"
                // SNI is set on a best-effort basis; a failure here leaves the parameters
                // otherwise intact.
                runCatching { sslParams.serverNames = listOf(SNIHostName(server.hostname)) }
                it.sslParameters = sslParams
                it.startHandshake()

                val request = buildString {
                    append("GET /dns-query?dns=")
                    append(encoded)
                    append(" HTTP/1.1\r\n")
                    append("Host: ")
                    append(server.hostname)
                    append("\r\n")
                    append("Accept: application/dns-message\r\n")
                    // Connection: close lets the body be read until the server closes the stream.
                    append("Connection: close\r\n\r\n")
                }

                val output = it.getOutputStream()
                output.write(request.toByteArray(Charsets.UTF_8))
                output.flush()

                val response = HttpUtil.readHttpBody(it.getInputStream()) ?: return emptyList()
                return SocksTunnelClient.parseDnsAnswers(response, 0)
            }
        }
    }

    private fun queryUdp(
        host: String,
        server: InetAddress,
        timeoutMs: Int,
        network: Network?
    ): List<InetAddress> {
        // A random 16-bit id from 0 to 65535; the same id is passed to the parser, so an answer is
        // matched to this query.
        val transactionId = Random.nextInt(0x10000)
        val request = SocksTunnelClient.buildDnsQuery(transactionId, host)
        DatagramSocket().use { socket ->
            if (network != null) {
                // Binding to the given network sends the query over that network rather than the
                // default route.
                network.bindSocket(socket)
            } else if (TunnelHelpers.primaryDispatcher != null && TunnelHelpers.fallbackDispatcher != null) {
                val dispatcher = TunnelHelpers.fallbackDispatcher
                if (dispatcher == null || dispatcher.invoke(socket) != true) {
                    return emptyList()
                }
            }
            socket.soTimeout = timeoutMs
            socket.send(DatagramPacket(request, request.size, server, 53))

            // Answers larger than 1500 bytes are truncated by receive; copyOf trims the buffer to
            // the bytes actually received.
            val buffer = ByteArray(1500)
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            return SocksTunnelClient.parseDnsAnswers(buffer.copyOf(packet.length), transactionId)
        }
    }

    private fun setPreferDoh(value: Boolean) {
        // Returns early so shared preferences are written only when the preference actually
        // switches; the in-memory flag changes even if the write fails.
        if (preferDoh == value) return
        preferDoh = value
        runCatching {
            appContext?.getSharedPreferences("app_dns_resolver", Context.MODE_PRIVATE)
                ?.edit()?.putBoolean("prefer_doh", value)?.apply()
        }
    }

    private fun resolveAndCache(
        host: String,
        deadlineElapsed: Long,
        query: (String, Long) -> List<InetAddress>
    ): List<InetAddress>? {
        // Returning null rather than an empty list lets resolve chain strategies with the elvis
        // operator.
        if (deadlineElapsed - SystemClock.elapsedRealtime() <= 0) return null
        val addresses = runCatching { query(host, deadlineElapsed) }.getOrDefault(emptyList())
        return addresses.takeIf { it.isNotEmpty() }?.also {
            // Successful answers are cached for five minutes (300 000 ms) and also become the
            // host's last good result.
            resultCache[host] = CacheEntry(it, SystemClock.elapsedRealtime() + 5 * 60_000L)
            lastGoodResults[host] = it
        }
    }
}
