package app.tunnel

import com.braroro.app.data.model.SshConfig
import org.junit.Assert.assertEquals
import org.junit.Test

class ConnectionParserTest {
    @Test
    fun sshAccountsProxiesAndSniAreParsed() {
        assertEquals(SshConfig("ssh.example.com", 2222, "user", "p:ss"), ConnectionParser.parseSshConfig("ssh://ssh.example.com:2222@user:p:ss"))
        assertEquals(SshConfig("ssh.example.com", 22, "user", "pass"), ConnectionParser.parseSshConfig("ssh.example.com:22:user:pass"))
        assertEquals("SSH port must be between 1 and 65535.", runCatching { ConnectionParser.parseSshConfig("h.example.com:70000@u:p") }.exceptionOrNull()?.message)
        val proxy = ConnectionParser.parseProxy(8080, "http://proxy.example.com")
        assertEquals("proxy.example.com:8080", "${proxy.host}:${proxy.port}")
        assertEquals("front.example.com", ConnectionParser.parseSni("https://front.example.com:443/path"))
    }
}
