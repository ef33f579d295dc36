/*
 * Serializable wrapper for a config list, empty when the field is absent.
 */
package com.braroro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ConfigListEnvelope(
    val configs: List<TunnelConfig> = emptyList(),
)
