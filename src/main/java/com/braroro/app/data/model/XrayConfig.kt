/*
 * Holds the settings of one Xray proxy endpoint as a kotlinx-serialization data class, so it can
 * be encoded and decoded whole. Only protocol, host and port are required, so input without the
 * other fields still decodes. The two enum fields are read and written through private serializers
 * that delegate to each enum's own createSerializer().
 */
package com.braroro.app.data.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Unset fields fall back to TLS mode NONE, network WS, allowInsecure false and null for all the
 * strings.
 */
@Serializable
data class XrayConfig(
    val protocol: XrayProtocol,
    val host: String,
    val port: Int,
    val uuid: String? = null,
    val password: String? = null,
    @Serializable(with = TlsModeSerializer::class)
    val security: TlsMode = TlsMode.NONE,
    @Serializable(with = XrayNetworkSerializer::class)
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

// TlsMode and XrayNetwork are Java enums, which the serialization plugin would write by constant name;
// their own serializers write the lower-case names ("tls", "httpupgrade").
@Suppress("UNCHECKED_CAST")
private object TlsModeSerializer : KSerializer<TlsMode> by (TlsMode.createSerializer() as KSerializer<TlsMode>)

/**
 * Built the same way as TlsModeSerializer; being private, it is reached only through the network
 * field's annotation.
 */
@Suppress("UNCHECKED_CAST")
private object XrayNetworkSerializer : KSerializer<XrayNetwork> by (XrayNetwork.createSerializer() as KSerializer<XrayNetwork>)
