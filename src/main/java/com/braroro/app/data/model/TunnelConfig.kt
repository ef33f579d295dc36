/*
 * Serializable tunnel profile with optional nested settings blocks, where type picks which block
 * endpoint() reads and the lock flags decide the field locks.
 */
package com.braroro.app.data.model

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * updatedAt defaults to createdAt, so a new instance starts with both timestamps equal.
 */
@Serializable
data class TunnelConfig(
    val id: String = UUID.randomUUID().toString(),
    val version: Int = 1,
    val type: ConfigType,
    val name: String,
    val locked: Boolean = false,
    val blockRoot: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val expiredAt: Long? = null,
    val message: String? = null,
    val ssh: SshConfig? = null,
    val inject: InjectConfig? = null,
    val dns: DnsConfig? = null,
    val xray: XrayConfig? = null,
    val fieldLocks: ConfigFieldLocks? = null,
    val checksum: String? = null,
    val slowDns: SlowDnsConfig? = null,
    val updatedAt: Long = createdAt,
    val fingerprint: String? = null
) {
    /**
     * Explicit fieldLocks win; otherwise locked=true gives ConfigFieldLocks.all() and false gives
     * a default ConfigFieldLocks().
     */
    fun effectiveFieldLocks(): ConfigFieldLocks =
        fieldLocks ?: if (locked) ConfigFieldLocks.all() else ConfigFieldLocks()

    /** host:port of the SSH or Xray server. */
    fun endpoint(): String = when (type) {
        // A null ssh block yields ":0"; host "a.b" with port 22 gives "a.b:22".
        ConfigType.SSH      -> "${ssh?.host ?: ""}:${ssh?.port ?: 0}"
        // All three Xray protocols read the same xray block.
        ConfigType.VMESS,
        ConfigType.VLESS,
        ConfigType.TROJAN   -> "${xray?.host ?: ""}:${xray?.port ?: 0}"
    }
}
