/*
 * A shop's cut-off times and detail ranges, as read by resolveShopBusinessDayWindow.
 */
package com.selvero.xyxpos.core.data.businesstime

data class ShopBusinessTimeRecordSnapshot(
    val shopId: Long,
    val recordId: Long?,
    val originTime: String,
    val newTime: String?,
    val details: List<ShopBusinessTimeDetailSnapshot>
) {
    /**
     * All four conditions must hold; a record that meets only some of them still goes through full
     * validation.
     */
    val isMidnightSentinel: Boolean
        get() = recordId == null &&
            newTime == null &&
            originTime == MIDNIGHT &&
            details.isEmpty()

    private companion object {
        const val MIDNIGHT: String = "00:00:00"
    }
}
