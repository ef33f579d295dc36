/*
 * Serializable wrapper for a list of load balance groups, empty by default.
 */
package com.braroro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoadBalanceGroupEnvelope(
    val groups: List<LoadBalanceGroup> = emptyList()
)
