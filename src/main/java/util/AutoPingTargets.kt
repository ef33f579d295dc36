package util

import app.tunnel.AutoPingDestination

/**
 * Reads the auto-ping target setting: "host", "host:port", "[v6]:port" or an http(s) URL with an
 * optional port and path. The scheme sets secure; without one, secure stays null and the port
 * decides. Null when no host can be read.
 */
fun parseAutoPingTarget(value: String): AutoPingDestination? {
    var rest = value.trim()
    if (rest.isEmpty()) return null
    var secure: Boolean? = null
    val schemeEnd = rest.indexOf("://")
    if (schemeEnd >= 0) {
        secure = when (rest.substring(0, schemeEnd).lowercase()) {
            "https" -> true
            "http" -> false
            else -> return null
        }
        rest = rest.substring(schemeEnd + 3)
    }
    val slash = rest.indexOf('/')
    val path = if (slash >= 0) rest.substring(slash) else "/"
    val authority = if (slash >= 0) rest.substring(0, slash) else rest
    val host: String
    val portText: String?
    if (authority.startsWith("[")) {
        val close = authority.indexOf(']')
        if (close <= 1) return null
        host = authority.substring(1, close)
        portText = authority.substring(close + 1).removePrefix(":").ifEmpty { null }
    } else {
        val colon = authority.lastIndexOf(':')
        if (colon >= 0 && authority.indexOf(':') == colon) {
            host = authority.substring(0, colon)
            portText = authority.substring(colon + 1)
        } else {
            host = authority
            portText = null
        }
    }
    if (host.isBlank()) return null
    val port = portText?.let { text -> text.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null }
    return AutoPingDestination(host, port, secure, path)
}
