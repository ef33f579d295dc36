package app.tunnel

import javax.net.ssl.SNIHostName

/**
 * Checks that this text can be sent as a TLS server name (RFC 6066: an ASCII DNS name, no IP
 * literal, no trailing dot) and returns it; anything else throws IllegalArgumentException.
 */
fun String.toSniHostName(): String {
    val name = trim()
    require(name.isNotEmpty() && !name.endsWith(".") && !name.contains(':') &&
        !name.matches(Regex("""\d{1,3}(\.\d{1,3}){3}"""))) { "Invalid SNI: $name" }
    return SNIHostName(name).asciiName
}
