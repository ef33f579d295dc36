/*
 * Starts the dnstt client as a child process and waits until it listens on a loopback TCP port,
 * which connect() returns for the caller's tunnel to dial. connect() and cancel() share the child
 * holder and the cancelled flag under one lock. Because of that lock, a cancel() that lands while
 * the process is starting destroys it either at the handover or on the next wait step. A daemon
 * thread drains the child's merged output and records its exit code in the holder.
 */
package app.tunnel2

import app.AppServices
import app.tunnel.TunnelStatusLog
import app.tunnel.describeExitCode
import app.tunnel.exitCodeOrNull
import app.tunnel.parseSlowDnsResolver
import com.braroro.app.data.model.SlowDnsConfig
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Runs the SlowDNS (dnstt) client, `libdnstt.so` from the app's native library folder, as a child
 * process: `libdnstt.so -udp|-tcp|-dot|-doh <resolver> -pubkey <key> <nameserver> 127.0.0.1:<port>`.
 * connect() returns the local TCP port once the client accepts on it; the SSH engine or the Xray
 * outbound then goes through that port. The port chosen for a resolver, nameserver and key is kept
 * (SlowDnsKeyBuilder) so a reconnect reuses it.
 */
class SlowDnsTransport {
    private val lock = Any()
    /**
     * The running client; it is set only under lock after the process starts and cleared by
     * cancel().
     */
    @Volatile
    private var child: ChildProcessHolder? = null
    /**
     * Set by cancel() and never cleared, so after one cancel every later connect() on this
     * instance ends in a cancellation IOException.
     */
    @Volatile
    private var cancelled = false

    /**
     * False before the first connect() and after cancel(); otherwise it follows whether the child
     * process is still alive.
     */
    val isActive: Boolean
        get() = !cancelled && child?.process?.let(XrayCore::isAlive) == true

    @Throws(IOException::class)
    fun connect(config: SlowDnsConfig, logger: TunnelStatusLog): Int {
        val binary = File(AppServices.appContext.applicationInfo.nativeLibraryDir, "libdnstt.so")
        if (!binary.exists()) throw IOException("SlowDNS client is not packaged for this device ABI.")
        binary.setExecutable(true, false)
        // A resolver that parseSlowDnsResolver rejects is turned into IOException, so callers see
        // one failure type.
        val resolver = runCatching { parseSlowDnsResolver(config.resolver) }
            .getOrElse { throw IOException("SlowDNS resolver is invalid.") }
        val key = SlowDnsKeyBuilder.buildKey(config)
        // A cached port is reused only if it can still be bound on loopback; otherwise the OS
        // picks a free one.
        val port = (SlowDnsKeyBuilder.INSTANCE.cache[key] as? Int)?.takeIf(::isFree) ?: freePort()
        val command = listOf(
            binary.absolutePath,
            resolver.option.ifEmpty { "-doh" },
            resolver.address,
            "-pubkey",
            config.publicKey.trim(),
            config.nameserver.trim().trimEnd('.'),
            "127.0.0.1:$port",
        )
        logger.logInfo("SlowDNS starting.")
        // stderr is merged into stdout so the reader thread drains a single stream.
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val holder = ChildProcessHolder(process)
        // The check and the handover share the lock with cancel(), so a cancel() during start
        // either finds this holder or makes this block destroy the process.
        synchronized(lock) {
            if (cancelled) {
                process.destroy()
                throw IOException("SlowDNS connection was cancelled.")
            }
            child = holder
        }
        Thread {
            runCatching {
                // Reads until the child closes its output; each line counts down the holder's
                // startedLatch.
                process.inputStream.bufferedReader().forEachLine { holder.startedLatch.countDown() }
            }
            // Once output ends, the exit code comes from exitCodeOrNull or else from waitFor(),
            // and is -1 if waiting fails.
            holder.exitCode = exitCodeOrNull(process) ?: runCatching { process.waitFor() }.getOrDefault(-1)
        }.apply {
            name = "1ftunnel-slowdns"
            isDaemon = true
            start()
        }
        // The client is ready once it accepts on the local port; it is given 15 s.
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            // The flag is polled on each step, so a cancel() from another thread ends the wait
            // within one step.
            if (cancelled) throw IOException("SlowDNS connection was cancelled.")
            // A child that exits before listening fails the attempt, with its described exit code
            // when one is known.
            if (!XrayCore.isAlive(process)) {
                val code = exitCodeOrNull(process)
                cancel()
                throw IOException("SlowDNS connection failed." + (code?.let { " (${describeExitCode(it)})" } ?: ""))
            }
            // Each probe allows 300 ms to connect, so with the 100 ms sleep one step takes up to
            // about 400 ms.
            if (accepts(port)) {
                // The port is cached only after the client has accepted on it.
                SlowDnsKeyBuilder.INSTANCE.cache[key] = port
                logger.logInfo("SlowDNS ready 127.0.0.1:$port.")
                return port
            }
            try {
                Thread.sleep(100)
            } catch (interrupted: InterruptedException) {
                // Restores the interrupt flag before turning the interrupt into a cancellation.
                Thread.currentThread().interrupt()
                cancel()
                throw IOException("SlowDNS connection was cancelled.")
            }
        }
        // The 15 s deadline passed without the port accepting, so the child is stopped.
        cancel()
        throw IOException("SlowDNS connection failed.")
    }

    /**
     * Marks the instance cancelled and takes the holder under the lock, then destroys the process
     * outside it; a second call finds no holder and only sets the flag again.
     */
    fun cancel() {
        val current = synchronized(lock) {
            cancelled = true
            child.also { child = null }
        }
        current?.process?.let { process ->
            runCatching { process.destroy() }
        }
    }

    private fun accepts(port: Int): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 300) }
        true
    }.getOrDefault(false)

    /**
     * Binding and closing a loopback ServerSocket on the port shows that nothing listens there at
     * this moment.
     */
    private fun isFree(port: Int): Boolean = runCatching {
        ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close()
        true
    }.getOrDefault(false)

    /**
     * Port 0 lets the OS choose; the socket is closed again before the client binds the port.
     */
    private fun freePort(): Int = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
}
