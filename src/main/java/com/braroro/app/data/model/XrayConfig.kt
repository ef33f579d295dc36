package com.braroro.app.data.model

import kotlinx.serialization.Serializable

/**
 * Only protocol, host and port are required when decoding; any other missing key takes its
 * default, such as null, TlsMode.NONE, XrayNetwork.WS or false.
 */
@Serializable
data class XrayConfig(
    val protocol: XrayProtocol,
    val host: String,
    val port: Int,
    val uuid: String? = null,
    val password: String? = null,
    val security: TlsMode = TlsMode.NONE,
    val network: XrayNetwork = XrayNetwork.WS,
    val path: String? = null,
    val serviceName: String? = null,
    val sni: String? = null,
    val hostHeader: String? = null,
    val wildcardHost: String? = null,
    val mode: String? = null,
    val allowInsecure: Boolean = false,
    val alpn: String? = null,
    val flow: String? = null,
    val fingerprint: String? = null,
    val realityPublicKey: String? = null,
    val shortId: String? = null,
    val spiderX: String? = null,
)
