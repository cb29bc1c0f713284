/*
 * Maps a source string onto an order batch source type, returning UNKNOWN whenever
 * ShopScanConfigSource.fromValue cannot resolve it.
 */
package com.selvero.xyxpos.pos.bean.order

import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource

/**
 * 订单批次来源类型。
 */
enum class OrderBatchSourceType {

    CASHIER,

    SCAN,

    SELF_SERVICE,

    WAITER,

    UNKNOWN;

    companion object {

        /** 按来源字符串解析，无法识别时返回 UNKNOWN */
        fun fromValue(
            value: String?
        ): OrderBatchSourceType {
            val source = ShopScanConfigSource.fromValue(value)
                ?: return UNKNOWN
            // This when has no else branch, so any new ShopScanConfigSource constant must be
            // mapped here before it compiles.
            return when (source) {
                ShopScanConfigSource.CASHIER -> CASHIER
                ShopScanConfigSource.SCAN -> SCAN
                ShopScanConfigSource.SELF -> SELF_SERVICE
                ShopScanConfigSource.WAITER -> WAITER
            }
        }
    }
}
