/*
 * Defines the desk's own lifecycle states, each paired with the exact string stored for it.
 */
package com.selvero.xyxpos.core.data.desk

/** 桌台自身业务状态。 */
enum class DeskLifecycleStatus(val storageValue: String) {
    EMPTY("EMPTY"),
    USING("USING"),
    DINING("DINING"),
    TO_BE_CLEANED("TO_BE_CLEANED");

    companion object {
        fun fromStorageValue(value: String?): DeskLifecycleStatus {
            // Trims and upper-cases first, so " using " maps to USING; null or unmatched input
            // throws.
            val normalized = value?.trim()?.uppercase()
            return entries.firstOrNull { it.storageValue == normalized }
                ?: throw IllegalArgumentException("未知桌台业务状态 value=$value")
        }
    }
}
