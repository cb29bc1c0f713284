/*
 * Works out which order mode to report, and rejects any mode outside the accepted set.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource

internal object OrderReportModePolicy {
    fun resolve(orderSource: String?, orderMode: String?): String? {
        // Scan-sourced orders always resolve to "ONLINE", whatever orderMode holds; any other
        // source returns orderMode as given, including null.
        return if (ShopScanConfigSource.fromValue(orderSource) == ShopScanConfigSource.SCAN) {
            "ONLINE"
        } else {
            orderMode
        }
    }

    fun requireSupported(orderMode: String?) {
        // Case-sensitive check: "online" or "" throws IllegalArgumentException, while null passes.
        require(orderMode == null || orderMode == "ONLINE" || orderMode == "OFFLINE") {
            "订单模式不是 CateringX 正式值: ${orderMode.orEmpty()}"
        }
    }
}
