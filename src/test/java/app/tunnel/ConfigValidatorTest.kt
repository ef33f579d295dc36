package app.tunnel

import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.InjectConfig
import com.braroro.app.data.model.InjectMode
import com.braroro.app.data.model.SlowDnsConfig
import com.braroro.app.data.model.SshConfig
import com.braroro.app.data.model.TlsMode
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.data.model.XrayConfig
import com.braroro.app.data.model.XrayNetwork
import com.braroro.app.data.model.XrayProtocol
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules a config passes before it is saved, imported or connected, with the messages shown. */
class ConfigValidatorTest {
    private val ssh = TunnelConfig(type = ConfigType.SSH, name = "VPN", ssh = SshConfig("example.com", 22, "user", "pass"))
    private val vless = TunnelConfig(
        type = ConfigType.VLESS, name = "Edge",
        xray = XrayConfig(XrayProtocol.VLESS, "example.com", 443, uuid = "id", network = XrayNetwork.WS, path = "/ws"),
    )
    private val key = "ab".repeat(32)

    private fun errors(config: TunnelConfig) = ConfigValidator.validate(config).errors.toList()

    @Test
    fun sshAndInjectRules() {
        assertEquals(emptyList<Any>(), errors(ssh))
        assertEquals(true, ConfigValidator.validate(ssh).valid)
        assertEquals(
            listOf("SSH host is required.", "SSH port must be between 1 and 65535.", "SSH username is required.", "SSH password is required."),
            errors(ssh.copy(ssh = SshConfig(" ", 0, "", ""))),
        )
        assertEquals(listOf("SSH data is required."), errors(ssh.copy(ssh = null)))
        assertEquals(
            listOf("Proxy host is required for proxy mode.", "Proxy port must be between 1 and 65535.", "Payload is required for inject mode."),
            errors(ssh.copy(inject = InjectConfig(InjectMode.PROXY))),
        )
        // Proxy + SNI needs a proxy only when it carries a payload, and always an SNI.
        assertEquals(listOf("SNI is required for Proxy + SNI mode."), errors(ssh.copy(inject = InjectConfig(InjectMode.PROXY_SNI))))
        assertEquals(
            listOf("Proxy host is required for proxy mode.", "Proxy port must be between 1 and 65535."),
            errors(ssh.copy(inject = InjectConfig(InjectMode.PROXY_SNI, payload = "GET /", sni = "a.com"))),
        )
        assertEquals(emptyList<Any>(), errors(ssh.copy(inject = InjectConfig(InjectMode.SSH_PAYLOAD, payload = "GET / HTTP/1.1[crlf][crlf]"))))
    }

    @Test
    fun xrayAndRealityRules() {
        assertEquals(emptyList<Any>(), errors(vless))
        assertEquals(
            listOf("Config type and Xray protocol do not match.", "Password is required for Trojan.", "Path must start with /."),
            errors(vless.copy(xray = vless.xray!!.copy(protocol = XrayProtocol.TROJAN, path = "ws"))),
        )
        assertEquals(listOf("gRPC service name is required."), errors(vless.copy(xray = vless.xray!!.copy(network = XrayNetwork.GRPC))))
        val reality = vless.xray!!.copy(
            security = TlsMode.REALITY, network = XrayNetwork.RAW, sni = "a.com", fingerprint = "chrome",
            realityPublicKey = "A".repeat(43), shortId = "ab12", spiderX = "/",
        )
        assertEquals(emptyList<Any>(), errors(vless.copy(xray = reality)))
        assertEquals(
            listOf(
                "REALITY requires RAW or gRPC transport.", "REALITY server name is required.", "A valid REALITY public key is required.",
                "REALITY fingerprint is required.", "REALITY short ID must be even-length hexadecimal with at most 16 characters.",
                "REALITY Spider X must start with /.",
            ),
            errors(vless.copy(xray = reality.copy(network = XrayNetwork.WS, sni = null, realityPublicKey = "short", fingerprint = null, shortId = "abc", spiderX = "x"))),
        )
        assertEquals(
            listOf("Unsupported VLESS flow.", "XTLS Vision requires VLESS with RAW transport.", "XTLS Vision requires TLS or REALITY security."),
            errors(vless.copy(xray = vless.xray!!.copy(flow = "other"))),
        )
    }

    @Test
    fun slowDnsRules() {
        val slowDns = SlowDnsConfig("udp://1.1.1.1:53", "t.example.com", key)
        assertEquals(emptyList<Any>(), errors(ssh.copy(inject = InjectConfig(InjectMode.SLOWDNS), slowDns = slowDns)))
        // For SSH the SlowDNS settings and the SlowDNS mode come together or not at all.
        assertEquals(listOf("Invalid SlowDNS settings."), errors(ssh.copy(slowDns = slowDns)))
        assertEquals(
            listOf("Invalid SlowDNS resolver.", "Invalid SlowDNS nameserver domain.", "SlowDNS public key must contain 64 hexadecimal characters."),
            errors(ssh.copy(inject = InjectConfig(InjectMode.SLOWDNS), slowDns = SlowDnsConfig(" ", "local", "0".repeat(64)))),
        )
        assertEquals(listOf("SlowDNS for Xray requires WebSocket without TLS."), errors(vless.copy(slowDns = slowDns, xray = vless.xray!!.copy(security = TlsMode.TLS))))
    }

    @Test
    fun versionNameExpiryAndChecksum() {
        assertEquals(
            listOf("This config version is not supported by this app.", "Config name is required.", "Config has expired."),
            errors(ssh.copy(version = 2, name = " ", expiredAt = System.currentTimeMillis() - 1)),
        )
        val signed = ssh.copy(checksum = ConfigUtils.fingerprint(ssh))
        assertEquals(emptyList<Any>(), errors(signed))
        assertEquals(
            listOf("Config checksum does not match. The config may have been edited manually."),
            errors(signed.copy(ssh = SshConfig("other.com", 22, "user", "pass"))),
        )
        assertEquals(
            listOf("Config checksum does not match. The config may have been edited manually."),
            errors(signed.copy(blockRoot = true)),
        )
    }
}
