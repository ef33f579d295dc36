package com.braroro.app.data.model

import kotlinx.serialization.Serializable

/**
 * Top-level envelope that wraps the template array (`{"templates": [...]}`).
 *
 * The `templates` field defaults to empty so a wrapped `{}` still parses
 * as "no templates" rather than throwing.
 */
@Serializable
data class PayloadTemplateEnvelope(
    val templates: List<PayloadTemplate> = emptyList(),
)
