/*
 * Maps full-data distribution reasons to wire strings; fromWireValue matches exactly and throws
 * IllegalStateException on any unknown string.
 */
package com.selvero.xyxpos.sync.order

enum class FullDataDistributionReason(val wireValue: String) {
    INITIAL_EMPTY_DEVICE("initial_empty_device"),
    ADMIN_FORCED_REPAIR("admin_forced_repair");

    companion object {
        fun fromWireValue(value: String): FullDataDistributionReason =
            entries.firstOrNull { it.wireValue == value }
                ?: error("Unsupported full data distribution reason: $value")
    }
}
