/*
 * Groups the goods items and package items of one order for an approval inventory check.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity

internal data class OrderApprovalInventoryItems(
    val goodsItems: List<OrderGoodsItemEntity>,
    val packageItems: List<OrderPackageItemEntity>,
)
