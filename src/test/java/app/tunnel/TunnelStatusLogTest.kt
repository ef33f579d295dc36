package app.tunnel

import org.junit.Assert.assertEquals
import org.junit.Test

/** The user-facing status log: engine lines are rewritten, host keys never shown, repeats kept once. */
class TunnelStatusLogTest {
    @Test
    fun engineLinesAreRewrittenHostKeysDroppedAndRepeatsKeptOnce() {
        val log = TunnelStatusLog()
        log.logError("com.jcraft.jsch.JSchException: Auth fail")
        log.logInfo("Host key: ssh-ed25519 AAAA")
        log.logInfo("Reconnect attempt 3 in 10 seconds.")
        log.logInfo("Reconnect attempt 3 in 10 seconds.")
        assertEquals(listOf("SSH login failed. Check account.", "Retry 3 in 10s."), log.entries.value.map { it.message })
    }
}
