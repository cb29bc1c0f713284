/*
 * Kitchen stages of a goods item, each stored as a fixed string.
 */
package com.selvero.xyxpos.core.data.order

/**
 * 商品级厨房工序。
 */
enum class OrderGoodsKdsProcess(val storageValue: String) {
    WAIT_GARNISH("wait_garnish"),
    WAIT_COOKING("wait_cooking"),
    WAIT_PASS("wait_pass"),
    COMPLETED("completed");

    companion object {
        fun fromStorageValue(value: String?): OrderGoodsKdsProcess {
            // Null or unmatched strings map to WAIT_GARNISH, never throwing.
            return entries.firstOrNull { it.storageValue == value } ?: WAIT_GARNISH
        }
    }
}
