/*
 * Inventory modes with their stored strings; fromValue matches exactly and returns null for null
 * or unknown input.
 */
package com.selvero.xyxpos.core.data.goods

enum class GoodsInventoryMode(
    val value: String
) {
    TOTAL("total"),
    PERIOD("period"),
    BOTH("both");

    companion object {
        fun fromValue(value: String?): GoodsInventoryMode? {
            return entries.firstOrNull { it.value == value }
        }
    }
}
