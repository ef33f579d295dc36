/*
 * Holds one session's config, protocol, timing, status, network and traffic figures as a
 * serializable record.
 */
package com.braroro.app.data.model

import kotlinx.serialization.Serializable

/**
 * Only id, configName, protocol and startedAtMillis must be supplied; the rest have defaults.
 */
@Serializable
data class SessionHistoryEntry(
    val id: String,
    val configName: String,
    val protocol: String,
    val startedAtMillis: Long,
    val connectedAtMillis: Long? = null,
    val endedAtMillis: Long? = null,
    val status: SessionHistoryStatus = SessionHistoryStatus.CONNECTING,
    val networkType: String = "Unknown",
    val networkChanges: Int = 0,
    val reconnectCount: Int = 0,
    val uploadBytes: Long = 0,
    val downloadBytes: Long = 0,
    val endReason: String? = null
)
