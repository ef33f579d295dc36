/*
 * Stores a set of ConfigLockField values as a bit mask and rejects any bit that no field owns, so
 * membership, emptiness and count are single bit operations.
 */
package com.braroro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ConfigFieldLocks(val mask: Int = 0) {
    init {
        require(mask and ALL_MASK.inv() == 0) {
            "Unsupported config field lock."
        }
    }

    /**
     * For a field bit of 4 and a mask of 6, 4 and 6 is 4, so the field is locked.
     */
    operator fun contains(field: ConfigLockField): Boolean = field.bit and mask != 0

    fun isNotEmpty(): Boolean = mask != 0

    fun count(): Int = Integer.bitCount(mask)

    companion object {
        val ALL_MASK = ConfigLockField.entries.fold(0) { acc, field -> acc or field.bit }

        fun all(): ConfigFieldLocks = ConfigFieldLocks(ALL_MASK)

        fun from(fields: Iterable<ConfigLockField>): ConfigFieldLocks =
            ConfigFieldLocks(fields.fold(0) { acc, field -> acc or field.bit })
    }
}
