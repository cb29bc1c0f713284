/*
 * Converts stored table status strings to enum values; four statuses reuse DeskStatusEnum remote
 * values and RESERVED uses its own literal.
 */
package com.selvero.xyxpos.pos.bean.table

import com.selvero.xyxpos.core.data.desk.DeskStatusEnum

enum class TableUseStatus(val storageValue: String) {
    EMPTY(DeskStatusEnum.EMPTY.remoteValue),
    USING(DeskStatusEnum.USING.remoteValue),
    DINING(DeskStatusEnum.DINING.remoteValue),
    TO_BE_CLEANED(DeskStatusEnum.TO_BE_CLEANED.remoteValue),
    RESERVED("reserved"),
    UNKNOWN("");

    companion object {
        /**
         * Trims the input and matches it against each checked storageValue ignoring case, so "
         * reserved " gives RESERVED; null is treated as empty, and anything unmatched gives
         * UNKNOWN, whose own value is not compared.
         */
        fun fromValue(value: String?): TableUseStatus {
            val normalized = value?.trim().orEmpty()
            return when {
                normalized.equals(EMPTY.storageValue, ignoreCase = true) -> EMPTY
                normalized.equals(USING.storageValue, ignoreCase = true) -> USING
                normalized.equals(DINING.storageValue, ignoreCase = true) -> DINING
                normalized.equals(TO_BE_CLEANED.storageValue, ignoreCase = true) -> TO_BE_CLEANED
                normalized.equals(RESERVED.storageValue, ignoreCase = true) -> RESERVED
                else -> UNKNOWN
            }
        }
    }
}
