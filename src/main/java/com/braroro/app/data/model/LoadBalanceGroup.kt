/*
 * Serializable record naming two config ids, primary and secondary, grouped under one balancing
 * strategy.
 */
package com.braroro.app.data.model

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Building one without id or createdAt gives a fresh random UUID and the current time.
 */
@Serializable
data class LoadBalanceGroup(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val primaryConfigId: String,
    val secondaryConfigId: String,
    val createdAt: Long = System.currentTimeMillis(),
    val strategy: LoadBalanceStrategy = LoadBalanceStrategy.WEIGHTED
)
