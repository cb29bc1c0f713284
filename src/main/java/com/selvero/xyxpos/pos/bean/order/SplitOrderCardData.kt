/*
 * Mutable card for one split order, with a sort key, an order id and lists of dishes and packages.
 */
package com.selvero.xyxpos.pos.bean.order

import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity

class SplitOrderCardData(
    val sort: Int,
    val orderId: Long,
    val dishes: MutableList<OrderGoodsItemEntity>,
    val packageItems: MutableList<OrderPackageItemEntity> = mutableListOf(),
) {
    /**
     * This is recomputed on each read, so it reflects later edits to either list.
     */
    val hasItems: Boolean
        get() = dishes.isNotEmpty() || packageItems.isNotEmpty()
}
