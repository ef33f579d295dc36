/*
 * Serializable SSH login settings; all four fields must be given, with no defaults.
 */
package com.braroro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SshConfig(
    val host: String,
    val port: Int,
    val username: String,
    val password: String
)
