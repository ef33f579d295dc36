package com.braroro.app.data.model

import kotlinx.serialization.Serializable

/** The two DNS servers a config carries. */
@Serializable
data class DnsConfig(
    val primary: String,
    val secondary: String
)
