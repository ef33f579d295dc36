/*
 * Checks that parseAutoPingTarget turns a trimmed host, a host:port pair or a URL into an
 * AutoPingDestination, and gives null for blank input, ports outside 1 to 65535, spaces and
 * malformed host names.
 */
package util

import app.tunnel.AutoPingDestination
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AutoPingTargetsTest {
    @Test
    fun hostPortAndUrlTargetsAreRead() {
        assertEquals(AutoPingDestination("example.com", null, null, "/"), parseAutoPingTarget(" example.com "))
        assertEquals(AutoPingDestination("10.0.0.1", 8080, null, "/"), parseAutoPingTarget("10.0.0.1:8080"))
        // The brackets are dropped from the IPv6 host, and https gives true.
        assertEquals(AutoPingDestination("::1", 443, true, "/ping"), parseAutoPingTarget("https://[::1]:443/ping"))
    }

    @Test
    fun badTargetsAreRefused() {
        assertNull(parseAutoPingTarget(""))
        assertNull(parseAutoPingTarget("host:0"))
        assertNull(parseAutoPingTarget("host:65536"))
        assertNull(parseAutoPingTarget("two words"))
        assertNull(parseAutoPingTarget("-bad-.com"))
    }
}
