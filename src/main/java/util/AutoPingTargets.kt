@file:JvmName("AutoPingTargets")

package util

import app.tunnel.AutoPingDestination
import app.tunnel.TunnelHelpers

/**
 * Reads an auto-ping target as the settings screen stores it: "host", "host:port", "[v6]:port",
 * or an http:// or https:// address with an optional path. The scheme sets secure (null without
 * one) and the path defaults to "/". Null when the text is none of these or the port is outside
 * 1 to 65535.
 */
fun parseAutoPingTarget(raw: String): AutoPingDestination? {
    var rest = raw.trim()
    if (rest.isEmpty() || rest.any { it.isWhitespace() }) return null
    var secure: Boolean? = null
    if (rest.startsWith("https://", ignoreCase = true)) {
        secure = true
        rest = rest.substring(8)
    } else if (rest.startsWith("http://", ignoreCase = true)) {
        secure = false
        rest = rest.substring(7)
    }
    val slash = rest.indexOf('/')
    val path = if (slash >= 0) rest.substring(slash) else "/"
    val authority = if (slash >= 0) rest.substring(0, slash) else rest
    val host: String
    val portText: String?
    if (authority.startsWith("[")) {
        val close = authority.indexOf(']')
        if (close < 0) return null
        host = authority.substring(1, close)
        val after = authority.substring(close + 1)
        portText = when {
            after.isEmpty() -> null
            after.startsWith(":") -> after.substring(1)
            else -> return null
        }
    } else if (authority.count { it == ':' } == 1) {
        host = authority.substringBefore(':')
        portText = authority.substringAfter(':')
    } else {
        host = authority
        portText = null
    }
    if (!TunnelHelpers.isValidHostname(host)) return null
    val port = portText?.let { text -> text.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null }
    return AutoPingDestination(host, port, secure, path)
}
