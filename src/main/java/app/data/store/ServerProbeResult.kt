package app.data.store

import com.braroro.app.data.model.TunnelConfig

/** ConfigRepository.getConfigResult's answer: the config, no config with that id, or a read failure. */
sealed interface ServerProbeResult {
    data class Found(val config: TunnelConfig) : ServerProbeResult

    object Missing : ServerProbeResult

    object Failed : ServerProbeResult
}
