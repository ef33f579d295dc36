/*
 * Runs the Xray engine through TunnelController against v2ray server processes on loopback, with a
 * core script copied into a temporary native library folder for each test. setUp points the
 * application's nativeLibraryDir at that folder before any connect, and tearDown restores it,
 * resets the controller and destroys every server process started through v2rayServer. Client and
 * server share one random UUID, so the server accepts the configs built here. The TLS tests put
 * in-process TLS servers with keytool-made certificates in front of v2ray, to check that
 * certificate pins are probed, saved and enforced.
 */
package app.tunnel2

import app.AppServices
import app.tunnel.SocksTunnelClient
import app.tunnel.TunnelStatusLog
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.TlsMode
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.data.model.XrayConfig
import com.braroro.app.data.model.XrayNetwork
import com.braroro.app.data.model.XrayProtocol
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/** The Xray core (the v2ray-backed stand-in) against a v2ray server on loopback, through TunnelController. */
@RunWith(RobolectricTestRunner::class)
class XrayEngineTest {
    /**
     * Holds the native library folder, the v2ray server files and the generated keystores.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val log = TunnelStatusLog()
    /**
     * The same UUID goes to each v2ray server and to each client config; a mismatch would make the
     * server reject the client.
     */
    private val id = UUID.randomUUID().toString()
    /**
     * Every process started through v2rayServer is listed here so tearDown can destroy it even
     * when a test fails.
     */
    private val servers = mutableListOf<Process>()

    @Before
    fun setUp() {
        AppServices.init(RuntimeEnvironment.getApplication())
        // The host's part: put the core where the installer puts libxray.so.
        val nativeDir = tmp.newFolder("lib")
        // The path is relative to the working directory the tests run in; the copy must be
        // executable for the engine to start it.
        File("stubs/xray/libxray.sh").copyTo(File(nativeDir, "libxray.so")).setExecutable(true)
        // The services run in the JVM's first application (AppServices keeps it), so its folder is set.
        installed = AppServices.getAppContext().applicationInfo.nativeLibraryDir
        AppServices.getAppContext().applicationInfo.nativeLibraryDir = nativeDir.path
    }

    /**
     * Filled in by setUp and written back by tearDown; null until setUp runs.
     */
    private var installed: String? = null

    @After
    fun tearDown() {
        // Restores the folder before the next test, since the application object is shared.
        AppServices.getAppContext().applicationInfo.nativeLibraryDir = installed
        TunnelController.resetState()
        servers.forEach { it.destroy() }
    }

    /**
     * LoopbackServers.v2ray returns the process and its port; the process is kept for cleanup and
     * the port is returned.
     */
    private fun v2rayServer(protocol: String): Int = LoopbackServers.v2ray(tmp.root, protocol, id).also { servers += it.first }.second

    /**
     * ConfigType.valueOf(protocol.name) needs a ConfigType with the same name as each XrayProtocol
     * used, or it throws IllegalArgumentException.
     */
    private fun config(protocol: XrayProtocol, port: Int, security: TlsMode = TlsMode.NONE) = TunnelConfig(
        type = ConfigType.valueOf(protocol.name), name = "x",
        xray = XrayConfig(protocol, "127.0.0.1", port, uuid = id, security = security, network = XrayNetwork.WS, path = "/ws"),
    )

    /**
     * Asserts success first, with the log in the message, then fetches a page from a fresh web
     * server through the tunnel's SOCKS port.
     */
    private fun fetchThrough(result: TunnelResult): String {
        assertTrue("$result ${log.entries.value}", result is TunnelSuccess)
        val web = LoopbackServers.http("hello through xray")
        return SocksTunnelClient.openSocksTunnel("127.0.0.1", (result as TunnelSuccess).socksPort!!, "127.0.0.1", web.localPort).use {
            it.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".toByteArray())
            it.getInputStream().readBytes().decodeToString()
        }
    }

    @Test
    fun vmessAndVlessConnectThroughTheCore() {
        val vmess = TunnelController.connect(config(XrayProtocol.VMESS, v2rayServer("vmess")), log)
        // The cast is safe-called so a failed connect shows as a mode mismatch rather than a
        // ClassCastException.
        assertEquals("xray-vmess", (vmess as? TunnelSuccess)?.mode)
        assertTrue(fetchThrough(vmess).endsWith("hello through xray"))
        // A second connect in the same test runs while the first tunnel's state is still in the
        // controller.
        val vless = TunnelController.connect(config(XrayProtocol.VLESS, v2rayServer("vless")), log)
        assertTrue(fetchThrough(vless).endsWith("hello through xray"))
    }

    @Test
    fun coreLogErrorReachesTheUserAsItsClass() {
        // Nothing here speaks REALITY on port 443, so the core logs a REALITY error and never
        // reports ready.
        val result = TunnelController.connect(config(XrayProtocol.VLESS, 443, TlsMode.REALITY).let {
            it.copy(xray = it.xray!!.copy(realityPublicKey = "key", sni = "r.example.com"))
        }, log)
        // The failure text is the fixed readiness message, a newline, then the message of the
        // class the core's log line was sorted into.
        assertEquals(TunnelFailure("Xray local proxy did not become ready.\n" + LogEntry.REALITY.message), result)
    }

    @Test
    fun aPinnedTlsServerIsReachedAndAnotherCertificateIsRefusedByTheCore() {
        val v2ray = v2rayServer("vless")
        // Only the server context is needed here; the SHA-256 half of the pair is dropped.
        val (certificate, _) = certificate("a.example.com")
        val (other, _) = certificate("b.example.com")
        // The TLS server fronts the v2ray port, so a handshake that passes lets traffic reach
        // v2ray.
        val tls = config(XrayProtocol.VLESS, tlsServer(listOf(certificate), v2ray).localPort, TlsMode.TLS).let {
            it.copy(xray = it.xray!!.copy(sni = "a.example.com", allowInsecure = true))
        }
        assertTrue(fetchThrough(TunnelController.connect(tls, log)).endsWith("hello through xray"))
        // The app's probe (a strict and then a permissive handshake) sees the pinned certificate; the core, another.
        val changed = tlsServer(listOf(certificate, certificate, other), v2ray).localPort
        val refused = TunnelController.connect(tls.copy(xray = tls.xray!!.copy(port = changed)), log)
        // The core refuses b because it differs from the pin saved by the probe, and its log line
        // is sorted into the TLS class.
        assertEquals(TunnelFailure("Xray local proxy did not become ready.\n" + LogEntry.TLS.message), refused)
    }

    @Test
    fun insecureTlsServerCertificateIsProbedPinnedAndReusedWhenUnreachable() {
        // No target is given, so this server only completes handshakes for the probe.
        val (first, firstPin) = tlsServer("a.example.com")
        val xray = XrayConfig(XrayProtocol.VLESS, "127.0.0.1", first.localPort, uuid = id, security = TlsMode.TLS, sni = "a.example.com", allowInsecure = true)
        // The probe returns the pin of the certificate the server presented.
        assertEquals(CertificatePin(firstPin), XrayCore.verifyTlsCertificate(xray, log))
        first.close()
        val (second, secondPin) = tlsServer("b.example.com")
        val moved = xray.copy(port = second.localPort)
        // A new port is a new endpoint, so it is probed and pinned anew with the second
        // certificate.
        assertEquals(CertificatePin(secondPin), XrayCore.verifyTlsCertificate(moved, log))
        second.close()
        // Unreachable: the saved check for this endpoint is used.
        assertEquals(CertificatePin(secondPin), XrayCore.verifyTlsCertificate(moved, log))
        assertTrue(log.entries.value.any { it.message == "TLS check could not reach server. Continuing with Xray." })
    }

    /** A fresh self-signed certificate for [name]: a server context that presents it, and its SHA-256. */
    private fun certificate(name: String): Pair<SSLContext, String> {
        // One file per name, so different names in one test do not clash.
        val file = File(tmp.root, "$name.p12")
        // keytool from the running JVM, so no tool outside the JDK is needed.
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // Makes a self-signed RSA 2048 key pair for CN=name, valid for two days; waitFor blocks
        // until keytool has finished.
        ProcessBuilder(keytool, "-genkeypair", "-alias", "s", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=$name", "-validity", "2",
            "-keystore", file.path, "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit").start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "changeit".toCharArray()) } }
        // SHA-256 of the DER-encoded certificate as lowercase hex, two characters per byte, giving
        // 64 characters.
        val sha = MessageDigest.getInstance("SHA-256").digest((keys.getCertificate("s") as X509Certificate).encoded).joinToString("") { "%02x".format(it) }
        // Only key managers are set, so the context presents this certificate; null trust managers
        // and random source take the defaults.
        val context = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }.keyManagers, null, null)
        }
        return context to sha
    }

    /** A TLS server with a fresh certificate for [name]; returns it and the certificate's SHA-256. */
    private fun tlsServer(name: String): Pair<ServerSocket, String> = certificate(name).let { (context, sha) -> tlsServer(listOf(context)) to sha }

    /**
     * A TLS server on loopback: the n-th connection gets the n-th certificate of [contexts] (the last
     * one from then on) and, with a [target], is carried on to it.
     */
    private fun tlsServer(contexts: List<SSLContext>, target: Int? = null): ServerSocket {
        val loopback = InetAddress.getByName("127.0.0.1")
        // Bound to loopback only, with a backlog of 10 pending connections.
        val server = ServerSocket(0, 10, loopback)
        // A daemon thread, so an open server does not keep the JVM alive after the tests.
        thread(isDaemon = true) {
            // Only the accept thread touches this count, so it needs no locking.
            var accepted = 0
            while (!server.isClosed) {
                // accept throws once the socket is closed, which ends the loop.
                val raw = runCatching { server.accept() }.getOrNull() ?: break
                // minOf clamps the index, so every connection past the list's end reuses the last
                // context.
                val context = contexts[minOf(accepted++, contexts.lastIndex)]
                // Each connection gets its own thread, so a slow handshake does not hold up the
                // next accept.
                thread(isDaemon = true) {
                    // Handshake failures, such as a client refusing the certificate, are swallowed
                    // so the server goes on accepting.
                    runCatching {
                        (context.socketFactory.createSocket(raw, "127.0.0.1", raw.port, true) as SSLSocket).use {
                            it.useClientMode = false
                            it.startHandshake()
                            // Without a target one read keeps the connection open until the client
                            // sends or closes; with one, the TLS stream is piped to a new loopback
                            // socket on that port.
                            if (target == null) it.getInputStream().read() else LoopbackServers.pipeTo(it, Socket(loopback, target))
                        }
                    }
                }
            }
        }
        // The caller owns the socket and closes it to stop the accept loop.
        return server
    }
}
