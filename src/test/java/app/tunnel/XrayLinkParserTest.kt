/*
 * Tests how XrayLinkParser imports share links and the TunnelHelpers validators. A vmess link
 * carries base64 JSON, while vless and trojan links are URIs whose query holds transport options.
 * A trojan link may also add slowdns and slowdnskey. Parse errors are thrown, and assertError
 * compares their messages.
 */
package app.tunnel

import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.TlsMode
import com.braroro.app.data.model.XrayNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Base64

class XrayLinkParserTest {
    /**
     * A 64-character key that isValidSlowDnsPublicKey accepts, reused for every slowdns link.
     */
    private val key = "ab".repeat(32)

    @Test
    fun importsVmessVlessAndTrojanLinks() {
        val json = """{"ps":"Office","add":"vm.example.com","port":"8443","id":"u-1","net":"ws","path":"ws",
            "host":"cdn.example.com","tls":"tls","allowInsecure":"1"}"""
        // Text and a newline before the link are tolerated, and the base64 has no padding.
        val vmess = XrayLinkParser.parseLink("note\n vmess://" + Base64.getEncoder().withoutPadding().encodeToString(json.toByteArray()))
        assertEquals(ConfigType.VMESS, vmess.type)
        assertEquals("Office", vmess.name)
        val x = vmess.xray!!
        // The port string "8443" becomes 8443 and path "ws" gains a leading slash. sni falls back
        // to the "add" host.
        assertEquals(listOf("vm.example.com", 8443, "/ws", "cdn.example.com", "vm.example.com"), listOf(x.host, x.port, x.path, x.hostHeader, x.sni))
        assertEquals(TlsMode.TLS, x.security)
        // allowInsecure "1" is read as true.
        assertTrue(x.allowInsecure)

        // The bracketed IPv6 host comes out without brackets, and the fragment is percent-decoded
        // into the name.
        val vless = XrayLinkParser.parseLink("vless://u-2@[2001:db8::1]:2053?type=grpc&serviceName=svc&SECURITY=tls&sni=s.example.com#My%20Link")
        assertEquals(listOf<Any?>(ConfigType.VLESS, "My Link", "2001:db8::1", 2053, XrayNetwork.GRPC, "svc", "u-2"),
            listOf(vless.type, vless.name, vless.xray!!.host, vless.xray!!.port, vless.xray!!.network, vless.xray!!.serviceName, vless.xray!!.uuid))

        val trojan = XrayLinkParser.parseLink("trojan://p%40ss@t.example.com:443?type=ws&slowdns=ns.example.com&slowdnskey=$key")
        // The password in the user part is percent-decoded: %40 becomes @.
        assertEquals("p@ss", trojan.xray!!.password)
        assertEquals("ns.example.com", trojan.slowDns!!.nameserver)
    }

    @Test
    fun portOutsideRangeIsDroppedForPlainAndBracketedHosts() {
        // Ports outside 1..65535 (99999 here, 0 below) fall back to 443, for plain and bracketed
        // hosts alike.
        assertEquals(443, XrayLinkParser.parseLink("trojan://pw@t.example.com:99999?security=tls").xray!!.port)
        assertEquals(443, XrayLinkParser.parseLink("vless://id@[::1]:0").xray!!.port)
    }

    @Test
    fun missingFieldsAndBadSlowDnsAreRefused() {
        // An empty host after the @ is refused.
        assertError("VLESS host is required.") { XrayLinkParser.parseLink("vless://id@?type=ws") }
        assertError("VMess UUID is required.") {
            // The JSON has an "add" host but no "id".
            XrayLinkParser.parseLink("vmess://" + Base64.getEncoder().encodeToString("""{"add":"h.example.com"}""".toByteArray()))
        }
        // slowdns without slowdnskey is refused.
        assertError("SlowDNS link needs both slowdns and slowdnskey.") { XrayLinkParser.parseLink("trojan://pw@h.example.com?slowdns=ns.example.com") }
        // A nameserver with no dot fails the domain check.
        assertError("SlowDNS link has an invalid nameserver domain.") { XrayLinkParser.parseLink("trojan://pw@h.example.com?slowdns=nodot&slowdnskey=$key") }
        assertError("SlowDNS link has an invalid public key.") { XrayLinkParser.parseLink("trojan://pw@h.example.com?slowdns=ns.example.com&slowdnskey=xyz") }
        // Schemes other than vmess, vless and trojan give null rather than an error.
        assertNull(XrayLinkParser.findSupportedLink("ss://abc"))
    }

    @Test
    fun hostnameAndSlowDnsChecks() {
        // An IPv4 address passes as a hostname; an underscore or a leading hyphen does not.
        assertTrue(TunnelHelpers.isValidHostname("ssh.example.com") && TunnelHelpers.isValidHostname("10.0.0.1"))
        assertTrue(!TunnelHelpers.isValidHostname("bad_host.example.com") && !TunnelHelpers.isValidHostname("-a.example.com"))
        assertTrue(TunnelHelpers.isValidDomain("t.example.com") && !TunnelHelpers.isValidDomain("example"))
        assertTrue(TunnelHelpers.isValidSlowDnsPublicKey(key) && !TunnelHelpers.isValidSlowDnsPublicKey("0".repeat(64)) && !TunnelHelpers.isValidSlowDnsPublicKey("ab"))
        assertTrue(TunnelHelpers.isValidSlowDnsResolver("udp://1.1.1.1:53") && !TunnelHelpers.isValidSlowDnsResolver("ftp://x"))
    }

    private fun assertError(message: String, block: () -> Unit) {
        // If the block throws nothing, the message is null and the comparison fails.
        val error = runCatching(block).exceptionOrNull()
        assertEquals(message, error?.message)
    }
}
