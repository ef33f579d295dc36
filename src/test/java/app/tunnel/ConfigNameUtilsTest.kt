package app.tunnel

import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.TunnelConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ConfigNameUtilsTest {
    private fun config(name: String) = TunnelConfig(type = ConfigType.SSH, name = name)

    @Test
    fun duplicateNamesGetCopyThenCounterIgnoringCase() {
        val existing = listOf(config("VPN"), config("vpn COPY"))
        val copy = ConfigNameUtils.resolveUniqueName(config("VPN").copy(fingerprint = "x"), existing, "id-1", 5L)
        assertEquals("VPN copy 2", copy.name)
        assertEquals("id-1", copy.id)
        assertEquals(5L, copy.updatedAt)
        assertNull(copy.fingerprint)
        assertEquals("VPN copy", ConfigNameUtils.resolveUniqueName(config("VPN copy 3"), listOf(config("vpn copy 3")), "id-2", 0L).name)
        assertEquals("Imported Config", ConfigNameUtils.resolveUniqueName(config("  "), emptyList(), "id-3", 0L).name)
    }

    @Test
    fun fingerprintIgnoresAnExistingFingerprintButNotTheFields() {
        val signed = ConfigUtils.withFingerprint(config("A"))
        assertEquals(64, signed.fingerprint!!.length)
        assertEquals(signed.fingerprint, ConfigUtils.fingerprint(signed.copy(fingerprint = "other")))
        assertNotEquals(signed.fingerprint, ConfigUtils.fingerprint(signed.copy(name = "B")))
    }

    @Test
    fun configSizeLimitIsEightMebibytes() {
        ConfigUtils.checkConfigSize("a".repeat(8_388_608))
        assertThrows(IllegalArgumentException::class.java) { ConfigUtils.checkConfigSize("a".repeat(8_388_609)) }
        assertThrows(IllegalArgumentException::class.java) {
            ConfigUtils.readLimited(ByteArray(8_388_609).inputStream())
        }
        assertEquals(emptyList<TunnelConfig>(), ConfigUtils.parseConfigList(" "))
    }
}
