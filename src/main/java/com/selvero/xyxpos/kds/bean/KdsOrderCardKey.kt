/*
 * Keys one order card by its order and detail ids.
 */
package com.selvero.xyxpos.kds.bean

data class KdsOrderCardKey(
    val orderId: Long,
    val detailId: Long
) {
    /**
     * Derived on each read; orderId 12, detailId 3 gives "kds_order_12_detail_3".
     */
    val saveableKey: String
        get() = "kds_order_${orderId}_detail_${detailId}"
}
