package com.braroro.app.data.model

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A saved payload template.
 *
 * @property id A random UUID assigned at creation unless one is given.
 * @property name Template name.
 * @property payload Raw payload text.
 * @property createdAt Creation time in epoch millis.
 */
@Serializable
data class PayloadTemplate(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val payload: String,
    val createdAt: Long = System.currentTimeMillis(),
)
