package app.tunnel2

import app.AppServices
import app.tunnel.SocksTunnelClient
import app.tunnel.TunnelStatusLog
import com.braroro.app.data.model.AppSettings
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.InjectConfig
import com.braroro.app.data.model.InjectMode
import com.braroro.app.data.model.SlowDnsConfig
import com.braroro.app.data.model.SshConfig
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.screens.ScreensHost
import kotlinx.coroutines.runBlocking
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import udpgw.UdpGatewayServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.nio.ByteBuffer

/** The SSH engine against loopback servers, through TunnelController as TunnelManager runs it. */
@RunWith(RobolectricTestRunner::class)
class SshEngineTest {
    /** The engines' sockets are protected by the VPN service, which the system has created. */
    @get:org.junit.Rule val vpn = com.braroro.app.host.VpnServiceUp()
    /**
     * Gives each test its own folder for generated files, such as the native library folder in the
     * DNS test.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Set in setUp and replaced in the host key test when the server restarts with another key, so
     * tearDown always stops the current server.
     */
    private lateinit var sshd: SshServer
    /**
     * A fresh instance per test, so the log assertions only see entries from that test's connects.
     */
    private val log = TunnelStatusLog()

    @Before
    fun setUp() {
        // Services must be bound to the Robolectric application before any repository or
        // TunnelController call reads settings.
        AppServices.init(RuntimeEnvironment.getApplication())
        // Starts from first-run state, so no earlier test's saved settings or host key pins affect
        // this one.
        ScreensHost.freshInstall()
        sshd = LoopbackServers.sshd()
    }

    @After
    fun tearDown() {
        // TunnelController is reached statically, so its state outlives the test instance; it is
        // reset before the server it may still be talking to goes away.
        TunnelController.resetState()
        sshd.stop(true)
    }

    /**
     * Defaults give a login that should succeed against the loopback server; tests override
     * password, port or slowDns to steer one case.
     */
    private fun config(inject: InjectConfig, password: String = LoopbackServers.PASSWORD, port: Int = sshd.port, slowDns: SlowDnsConfig? = null) =
        TunnelConfig(type = ConfigType.SSH, name = "t", ssh = SshConfig("127.0.0.1", port, LoopbackServers.USER, password), inject = inject, slowDns = slowDns)

    /**
     * Puts the result and the whole log into the failure message, so a failed connect shows why;
     * callers can then use the SOCKS port and mode.
     */
    private fun connect(config: TunnelConfig): TunnelSuccess {
        val result = TunnelController.connect(config, log)
        assertTrue("$result ${log.entries.value}", result is TunnelSuccess)
        return result as TunnelSuccess
    }

    /**
     * Opens a SOCKS tunnel to the local web server and sends a bare HTTP/1.1 GET; readBytes reads
     * to end of stream, so this returns only once the far side closes the connection.
     */
    private fun fetch(socksPort: Int, httpPort: Int): String =
        SocksTunnelClient.openSocksTunnel("127.0.0.1", socksPort, "127.0.0.1", httpPort).use { socket ->
            socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
            socket.getInputStream().readBytes().decodeToString()
        }

    @Test
    fun directLoginServesPagesThroughLocalSocks() {
        // The web server's body is the text that the fetched response must end with, after the
        // status line and headers.
        val web = LoopbackServers.http("hello through ssh")
        val success = connect(config(InjectConfig(InjectMode.DIRECT)))
        assertEquals("ssh-direct", success.mode)
        // socksPort is nullable on TunnelSuccess; a successful SSH connect is expected to always
        // fill it.
        assertTrue(fetch(success.socksPort!!, web.localPort).endsWith("hello through ssh"))
        assertTrue(log.entries.value.any { it.message == "SSH forwarding ready." })
    }

    @Test
    fun httpProxyGetsPayloadWithPlaceholdersAndSplit() {
        // The proxy appends each request head it receives here, so the payload as actually sent
        // can be compared.
        val heads = mutableListOf<String>()
        val proxy = LoopbackServers.proxy(sshd.port, heads)
        // Placeholders in square brackets are filled in by the engine; [split] marks where the
        // payload is cut before sending.
        val payload = "CONNECT [host_port] [protocol][crlf][split]Host: [host][crlf]User-Agent: [ua][crlf][crlf]"
        val success = connect(config(InjectConfig(InjectMode.PROXY, payload, "127.0.0.1", proxy.localPort)))
        assertEquals("ssh-proxy", success.mode)
        assertEquals(listOf("CONNECT 127.0.0.1:${sshd.port} HTTP/1.1\r\nHost: 127.0.0.1\r\nUser-Agent: 1FTunnel/0.1\r\n\r\n"), heads)
    }

    @Test
    fun sniFrontCarriesSshOverTls() {
        val store = LoopbackServers.frontKeyStore(tmp.root)
        // The JVM's default trust store is pointed at the front's keystore, so the engine's TLS
        // handshake to the front accepts its certificate.
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // The front records the SNI name of each TLS handshake it sees.
        val names = mutableListOf<String>()
        val front = LoopbackServers.tlsFront(sshd.port, store, names)
        // The SSH port is the front's port: the engine speaks TLS to the front, which carries the
        // bytes on to sshd.
        val success = connect(config(InjectConfig(InjectMode.PROXY_SNI, sni = "front.example.com"), port = front.localPort))
        assertEquals("ssh-proxy_sni", success.mode)
        assertEquals(listOf("front.example.com"), names)
    }

    @Test
    fun udpDatagramIsAnsweredThroughTheSavedUdpgwPort() {
        // The connect reads the settings as saved: udpgw at localhost on the port the user set.
        val udpgw = UdpGatewayServer.start(0)
        // The connect reads these saved settings, so the save must finish before connect is
        // called, which runBlocking makes sure of.
        runBlocking { AppServices.getSettingsRepository().saveSettings(AppSettings(udpGatewayPorts = udpgw.port().toString())) }
        val echo = LoopbackServers.udpEcho()
        val success = connect(config(InjectConfig(InjectMode.DIRECT)))
        SocksTunnelClient.openSocksUdpAssociation(success.socksPort!!, "127.0.0.1").use { association ->
            DatagramSocket().use { client ->
                client.soTimeout = 10_000
                // A 10-byte relay header (8 fixed bytes plus the 2-byte echo port) followed by the
                // 4 bytes of the payload; ByteBuffer writes the port big-endian, and toShort keeps
                // its low 16 bits, so port 40000 becomes -25536 yet still writes 0x9C 0x40.
                val datagram = ByteBuffer.allocate(10 + 4).put(byteArrayOf(0, 0, 0, 1, 127, 0, 0, 1))
                    .putShort(echo.localPort.toShort()).put("ping".toByteArray()).array()
                client.send(DatagramPacket(datagram, datagram.size, association.relayAddress))
                val reply = DatagramPacket(ByteArray(512), 512)
                client.receive(reply)
                // The reply carries the same 10-byte header, so the payload starts at offset 10
                // and is reply.length minus 10 bytes long.
                assertEquals("echo:ping", String(reply.data, 10, reply.length - 10))
            }
        }
        // Reads the current value of the forwarder's secondary state flow as a
        // UdpGatewayRuntimeState and takes its status.
        val udpStatus = { (LogForwarder.INSTANCE.logger.secondary as kotlinx.coroutines.flow.StateFlow<*>).value.let { (it as UdpGatewayRuntimeState).status } }
        // The status is set asynchronously after the datagram goes through, so the test runs
        // queued work until it turns ACTIVE before asserting.
        ScreensHost.idleUntil { udpStatus() == UdpGatewayStatus.ACTIVE }
        assertEquals(UdpGatewayStatus.ACTIVE, udpStatus())
        udpgw.close()
    }

    @Test
    fun wrongPasswordIsReportedAsAuthenticationFailure() {
        // A failed login comes back as a TunnelFailure value, not as an exception.
        val result = TunnelController.connect(config(InjectConfig(InjectMode.DIRECT), password = "wrong"), log)
        assertEquals(TunnelFailure("SSH authentication failed."), result)
    }

    @Test
    fun hostKeyIsTrustedOnFirstUseAndAChangedKeyReplacesThePin() {
        // Kept so the restarted server binds the same port, since pins are looked up by host and
        // port.
        val port = sshd.port
        connect(config(InjectConfig(InjectMode.DIRECT)))
        val first = runBlocking { AppServices.localSettings.findHostKeyPin("127.0.0.1", port) }
        assertNotNull(first)
        // The first connect stores the fingerprint without asking, and logs that it did.
        assertTrue(log.entries.value.any { it.message == "SSH fingerprint trusted." })
        TunnelController.resetState()
        sshd.stop(true)
        // A freshly generated RSA host key, so the restarted server presents a key other than the
        // pinned one.
        sshd = LoopbackServers.sshd(port, SimpleGeneratorHostKeyProvider().apply { algorithm = "RSA" })
        // connect asserts success, so a changed key is accepted and the stored pin is replaced
        // rather than the connect failing.
        connect(config(InjectConfig(InjectMode.DIRECT)))
        assertNotEquals(first, runBlocking { AppServices.localSettings.findHostKeyPin("127.0.0.1", port) })
    }

    @Test
    fun slowDnsCarriesSshThroughTheDnsttClient() {
        // The host's part: put the stand-in where the installer puts libdnstt.so, in the native
        // library folder of the application the app's services run in.
        val nativeDir = tmp.newFolder("lib")
        val info = AppServices.getAppContext().applicationInfo
        // Saved so the finally block can restore the real folder for later tests.
        val installed = info.nativeLibraryDir
        info.nativeLibraryDir = nativeDir.path
        // Writes a shell script under the library's file name that runs the dnstt.DnsttClient
        // class in a JVM with the test classpath, passing its arguments through with "$@" and
        // naming the loopback sshd port in an environment variable.
        File(nativeDir, "libdnstt.so").writeText(
            "#!/bin/sh\nDNSTT_STANDIN_UPSTREAM=127.0.0.1:${sshd.port} exec '${File(System.getProperty("java.home"), "bin/java")}' " +
                "-cp '${System.getProperty("java.class.path")}' dnstt.DnsttClient \"$@\"\n",
        )
        val slowDns = SlowDnsConfig("udp://127.0.0.1:53", "t.example.com", "ab".repeat(32))
        try {
            val success = connect(config(InjectConfig(InjectMode.SLOWDNS), slowDns = slowDns))
            assertEquals("ssh-slowdns", success.mode)
            // A DNS tunnel connect asks for the app's own traffic to be left out of the VPN.
            assertTrue(success.excludeAppTrafficFromVpn)
        } finally {
            info.nativeLibraryDir = installed
        }
    }
}
