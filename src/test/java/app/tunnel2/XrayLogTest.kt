/*
 * Checks two pieces of Xray log handling without any network: ErrorClassifier sorting core log
 * lines into LogEntry classes, or none, and NotificationThrottle deciding per category whether a
 * notice should be shown.
 */
package app.tunnel2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class XrayLogTest {
    @Test
    fun coreLogLinesGetTheirClass() {
        assertEquals(LogEntry.ACCOUNT_OR_PROTOCOL, ErrorClassifier.classify("proxy/vless/outbound: failed to read response header > EOF"))
        assertEquals(LogEntry.TLS, ErrorClassifier.classify("transport/internet/tls: x509: certificate signed by unknown authority"))
        assertEquals(LogEntry.REALITY, ErrorClassifier.classify("[Error] REALITY: processed invalid connection"))
        assertEquals(LogEntry.AUTHENTICATION, ErrorClassifier.classify("app/proxyman/inbound: invalid user"))
        // A SOCKS inbound read error on a local connection gets no class, so it yields no
        // user-facing error.
        assertNull(ErrorClassifier.classify("from tcp:127.0.0.1:4000 proxy/socks: failed to read request > EOF"))
    }

    @Test
    fun noticesAreThrottledPerCategory() {
        val throttle = NotificationThrottle(0)
        // The second line shares "connection refused" with the first and is held back; "i/o
        // timeout" is another category, so it notifies.
        assertEquals(listOf(true, false, true), listOf("dial tcp: connection refused", "connection refused again", "i/o timeout").map {
            NotificationThrottle.shouldNotify(throttle, it)
        })
    }
}
