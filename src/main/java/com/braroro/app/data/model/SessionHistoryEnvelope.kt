/*
 * Wraps history entries for serialization; missing entries decode as an empty list.
 */
package com.braroro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SessionHistoryEnvelope(
    val entries: List<SessionHistoryEntry> = emptyList()
)
