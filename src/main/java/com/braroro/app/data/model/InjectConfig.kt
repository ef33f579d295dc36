package com.braroro.app.data.model

import kotlinx.serialization.Serializable

/** How an SSH config reaches its server: directly, through an HTTP proxy with a payload, SNI/TLS, or SlowDNS. */
@Serializable
data class InjectConfig(
    val mode: InjectMode,
    val payload: String? = null,
    val proxyHost: String? = null,
    val proxyPort: Int? = null,
    val sni: String? = null,
    val wildcardHost: String? = null
)
