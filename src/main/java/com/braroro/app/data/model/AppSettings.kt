/*
 * Holds the app's user settings as a serializable value with defaults, plus helpers that turn raw
 * fields into the values callers should act on. DNS servers, log auto-clear limit and reconnect
 * timeout each go through an effective method that applies an enable flag, bounds or a fallback.
 */
package com.braroro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AppSettings(
    val primaryDns: String = "1.1.1.1",
    val secondaryDns: String = "8.8.8.8",
    val dnsEnabled: Boolean = true,
    val udpGatewayEnabled: Boolean = true,
    val udpGatewayHost: String = "localhost",
    val udpGatewayPorts: String = "7300-7200",
    val autoReconnect: Boolean = true,
    val reconnectDelaySeconds: Int = 2,
    val reconnectTimeoutMinutes: Int = DEFAULT_RECONNECT_TIMEOUT_MINUTES,
    val reconnectTimeoutConfigured: Boolean = false,
    val keepAlive: Boolean = true,
    val autoPingLogs: Boolean = false,
    val autoPingMethod: AutoPingMethod = AutoPingMethod.AUTO,
    val autoPingTarget: String = "",
    val autoPingTargets: List<String> = emptyList(),
    val logAutoClearEnabled: Boolean = true,
    val logAutoClearLimit: Int = DEFAULT_LOG_AUTO_CLEAR_LIMIT,
    val theme: ThemeMode = ThemeMode.SYSTEM,
    val language: AppLanguage = AppLanguage.ENGLISH,
    val languagePromptShownVersion: Int = 0
) {
    fun effectiveDnsServers(): List<String> {
        if (!dnsEnabled) return emptyList()
        return listOf(primaryDns, secondaryDns).filter { it.isNotBlank() }
    }

    fun effectiveLogAutoClearLimit(): Int? {
        if (!logAutoClearEnabled) return null
        // Null means auto-clear is off; a stored 5 becomes 10 and 500 becomes 300.
        return logAutoClearLimit.coerceIn(MIN_LOG_AUTO_CLEAR_LIMIT, MAX_LOG_AUTO_CLEAR_LIMIT)
    }

    fun effectiveReconnectTimeoutMinutes(): Int {
        // The stored minutes count only once reconnectTimeoutConfigured is set; until then 3
        // applies whatever the field holds.
        return if (reconnectTimeoutConfigured) {
            reconnectTimeoutMinutes
        } else {
            DEFAULT_RECONNECT_TIMEOUT_MINUTES
        }
    }

    companion object {
        const val MAX_AUTO_PING_TARGETS = 10
        const val MIN_LOG_AUTO_CLEAR_LIMIT = 10
        const val DEFAULT_LOG_AUTO_CLEAR_LIMIT = 100
        const val MAX_LOG_AUTO_CLEAR_LIMIT = 300
        private const val DEFAULT_RECONNECT_TIMEOUT_MINUTES = 3
    }
}
