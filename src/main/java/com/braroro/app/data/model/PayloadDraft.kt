/*
 * Serializable draft holding payload text and an optional selected template id.
 */
package com.braroro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PayloadDraft(
    val payload: String = "",
    val selectedTemplateId: String? = null
)
