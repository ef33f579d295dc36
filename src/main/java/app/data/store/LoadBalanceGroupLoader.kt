/*
 * Turns an import string into a stored load-balance group. LoadBalanceCodec splits the string into
 * a name, a strategy and two entries. Each entry is parsed into a config with the same source, and
 * both configs are imported in one call. The group then links the two saved ids.
 */
package app.data.store

import app.tunnel.LoadBalanceCodec
import com.braroro.app.data.model.LoadBalanceGroup

internal class LoadBalanceGroupLoader(
    private val tunnelConfigSource: ConfigRepository,
    private val groupSaver: LoadBalanceRepository,
) {
    suspend fun createLoadBalanceGroup(rawImport: String, source: CharArray?): LoadBalanceGroup {
        val parsed = LoadBalanceCodec.parse(rawImport)
        val storedConfigs = listOf(
            tunnelConfigSource.parseConfig(parsed.primaryEntry, source),
            tunnelConfigSource.parseConfig(parsed.secondaryEntry, source),
        )
        // Index 0 is used as the primary and index 1 as the secondary, so the import result must
        // keep input order and hold at least two configs.
        val savedConfigs = tunnelConfigSource.importConfigs(storedConfigs)
        val group = LoadBalanceGroup(
            name = parsed.name,
            primaryConfigId = savedConfigs[0].id,
            secondaryConfigId = savedConfigs[1].id,
            strategy = parsed.strategy,
        )
        // Returns what saveGroup returns, not the local group.
        return groupSaver.saveGroup(group)
    }
}
