/*
 * Checks the PayloadPatterns text helpers and HttpResponsePatterns. It covers placeholder
 * replacement, the delay carried by each split or delay marker, split markers inserted between
 * request heads, and parsing of a proxy status line.
 */
package app.tunnel

import app.tunnel2.HttpResponsePatterns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PayloadPatternsTest {
    @Test
    fun placeholdersAreReplacedInBothSpellingsAndLiterally() {
        val payload = "CONNECT [host_port] HTTP/1.1[crlf]Host: {host}[crlf]X: [host.x][crlf][crlf]"
        val text = listOf("host_port" to "a.example.com:22", "host" to "a.example.com", "crlf" to "\r\n")
            .fold(payload) { current, (name, value) -> PayloadPatterns.replaceVariable(current, name, value) }
        assertEquals("CONNECT a.example.com:22 HTTP/1.1\r\nHost: a.example.com\r\nX: [host.x]\r\n\r\n", text)
        // $1 and the backslash come out unchanged, so the value is inserted literally and not read
        // as a regex replacement template.
        assertEquals("A\$1\\B", PayloadPatterns.replaceVariable("A[v]B", "v", "\$1\\"))
    }

    @Test
    fun splitAndDelayMarkersCarryTheirDelays() {
        val delays = PayloadPatterns.SPLIT_PATTERN.findAll("a[split]b[delay]c[split_delay=250]d[instant split]e[delay=99999]")
            .map { PayloadPatterns.parseDelayMillis(it) }.toList()
        // [split] and [instant split] give 0 and [delay] gives 1000. An explicit value is kept as
        // given, and 99999 is capped at 5000.
        assertEquals(listOf(0L, 1000L, 250L, 0L, 5000L), delays)
        assertEquals("before_tls", PayloadPatterns.TLS_ORDER_PATTERN.find("x[before_tls]")?.groupValues?.get(1))
    }

    @Test
    fun splitVariantsMarkEveryBlankLineButTheLast() {
        val payload = "GET / HTTP/1.1[crlf][crlf]CONNECT x HTTP/1.1[crlf][crlf]"
        // The marker goes after each blank line but the last. The flag picks [delay] over [split],
        // and the second case uses real CRLFs.
        assertEquals("GET / HTTP/1.1[crlf][crlf][split]CONNECT x HTTP/1.1[crlf][crlf]", PayloadPatterns.insertSplitMarkers(payload, false))
        assertEquals("GET / HTTP/1.1\r\n\r\n[delay]CONNECT x\r\n\r\n", PayloadPatterns.insertSplitMarkers("GET / HTTP/1.1\r\n\r\nCONNECT x\r\n\r\n", true))
        // A single head gets no marker.
        assertEquals("one[crlf][crlf]", PayloadPatterns.insertSplitMarkers("one[crlf][crlf]", false))
    }

    @Test
    fun proxyStatusLineIsParsed() {
        // The lowercase "http" still matches.
        val match = HttpResponsePatterns.HTTP_STATUS_LINE.matchEntire("http/1.1 200 Connection established")!!
        assertEquals(listOf("1.1", "200", "Connection established"), match.groupValues.drop(1))
        assertNull(HttpResponsePatterns.HTTP_STATUS_LINE.matchEntire("SSH-2.0-OpenSSH"))
        assertEquals(true, '~' in HttpResponsePatterns.PRINTABLE_ASCII && '\u007f' !in HttpResponsePatterns.PRINTABLE_ASCII)
    }
}
