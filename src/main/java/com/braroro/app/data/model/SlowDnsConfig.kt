/*
 * Serializable SlowDns settings; only nameserver and publicKey must be given, while resolver and
 * recordType fall back to defaults.
 */
package com.braroro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SlowDnsConfig(
    val resolver: String = "1.1.1.1",
    val nameserver: String,
    val publicKey: String,
    val recordType: SlowDnsRecordType = SlowDnsRecordType.AUTO
)
