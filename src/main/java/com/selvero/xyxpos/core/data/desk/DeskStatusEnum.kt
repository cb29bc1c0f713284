/*
 * Maps between the remote desk status strings and lifecycle statuses, with one constant per
 * lifecycle value.
 */
package com.selvero.xyxpos.core.data.desk

import java.util.Locale

enum class DeskStatusEnum(
    val remoteValue: String,
    val lifecycleStatus: DeskLifecycleStatus
) {
    EMPTY("EMPTY", DeskLifecycleStatus.EMPTY),
    USING("USING", DeskLifecycleStatus.USING),
    DINING("DINING", DeskLifecycleStatus.DINING),
    TO_BE_CLEANED("TO_BE_CLEANED", DeskLifecycleStatus.TO_BE_CLEANED);

    companion object {
        fun fromValue(value: String?): DeskStatusEnum {
            // Trimming and uppercasing with the root locale lets " dining " match DINING. Null or
            // unknown values throw IllegalArgumentException.
            val normalized = value?.trim()?.uppercase(Locale.ROOT)
            return entries.firstOrNull { it.remoteValue == normalized }
                ?: throw IllegalArgumentException("未知桌台业务状态 value=$value")
        }

        fun fromLifecycleStatus(status: DeskLifecycleStatus): DeskStatusEnum {
            // This when has no else branch, so any new lifecycle value must be mapped here before
            // this compiles.
            return when (status) {
                DeskLifecycleStatus.EMPTY -> DeskStatusEnum.EMPTY
                DeskLifecycleStatus.USING -> DeskStatusEnum.USING
                DeskLifecycleStatus.DINING -> DeskStatusEnum.DINING
                DeskLifecycleStatus.TO_BE_CLEANED -> DeskStatusEnum.TO_BE_CLEANED
            }
        }
    }
}
