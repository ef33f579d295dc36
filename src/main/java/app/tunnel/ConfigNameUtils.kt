package app.tunnel

import com.braroro.app.data.model.TunnelConfig
import java.util.Locale

object ConfigNameUtils {
    private val copySuffixPattern = Regex("^(.*) copy(?: \\d+)?$", RegexOption.IGNORE_CASE)
    private val lazyCopySuffixPattern = Regex("^(.*?) copy(?: \\d+)?$", RegexOption.IGNORE_CASE)

    // Recognizes a trailing " (N)" suffix where N is 1-3 digits with no leading zero.
    private val numberedSuffixPattern = Regex("^(.*) \\(([1-9]\\d{0,2})\\)$")

    /** Returns a copy of [source] with the given id and timestamp, no fingerprint,
     * and a name that does not clash (case-insensitively) with [existingConfigs]. */
    fun resolveUniqueName(
        source: TunnelConfig,
        existingConfigs: List<TunnelConfig>,
        id: String,
        updatedAt: Long,
    ): TunnelConfig {
        var name = source.name.trim().ifBlank { "Imported Config" }
        val reservedNames = existingConfigs.map { it.name.trim().lowercase() }.toHashSet()
        if (name.lowercase() in reservedNames) {
            val suffixMatch = copySuffixPattern.find(name)
            // A name already ending in " copy" or " copy N" is reduced to its base. A blank base
            // falls back to the full name.
            val base = suffixMatch?.groupValues?.get(1)?.trimEnd()?.ifBlank { null } ?: name
            name = "$base copy"
            // Example: if "VPN" and "VPN copy" are both taken, the result is "VPN copy 2". The
            // counter starts at 2 and rises until the name is free.
            if (name.lowercase() in reservedNames) {
                var counter = 2
                while ("$name $counter".lowercase() in reservedNames) counter++
                name = "$name $counter"
            }
        }
        return source.copy(
            id = id,
            name = name,
            updatedAt = updatedAt,
            fingerprint = null,
        )
    }
}
