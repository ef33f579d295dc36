package com.braroro.app.data.model

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The manifest's application class is not in the build yet (build/excluded.txt); the model needs none.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class TunnelConfigJsonTest {
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    @Test
    fun configListRoundTripsThroughJson() {
        val config = TunnelConfig(
            type = ConfigType.SSH,
            name = "Home",
            createdAt = 1_000L,
            updatedAt = 1_000L,
            ssh = SshConfig("ssh.example.test", 22, "user", "secret"),
            inject = InjectConfig(InjectMode.PROXY, payload = "GET / HTTP/1.1[crlf][crlf]", proxyHost = "proxy.test", proxyPort = 8080),
            slowDns = SlowDnsConfig(nameserver = "ns.example.test", publicKey = "ab12")
        )
        val text = json.encodeToString(ConfigListEnvelope.serializer(), ConfigListEnvelope(listOf(config)))
        val back = json.decodeFromString(ConfigListEnvelope.serializer(), text).configs.single()
        assertEquals(config, back)
        assertEquals("ssh.example.test:22", back.endpoint())
        assertEquals(SlowDnsRecordType.AUTO, back.slowDns!!.recordType)
    }

    @Test
    fun missingKeysTakeTheirDefaults() {
        val back = json.decodeFromString(ConfigListEnvelope.serializer(), "{}")
        assertEquals(emptyList<TunnelConfig>(), back.configs)
        val xray = json.decodeFromString(XrayConfig.serializer(), """{"protocol":"VLESS","host":"h","port":443,"extra":1}""")
        assertEquals(TlsMode.NONE, xray.security)
        assertEquals(XrayNetwork.WS, xray.network)
        assertNull(xray.uuid)
        val text = json.encodeToString(XrayConfig.serializer(), xray.copy(security = TlsMode.REALITY, network = XrayNetwork.HTTPUPGRADE))
        assertTrue(text, text.contains("\"security\":\"reality\"") && text.contains("\"network\":\"httpupgrade\""))
        assertEquals(TlsMode.REALITY, json.decodeFromString(XrayConfig.serializer(), text).security)
    }
}
