/*
 * Pairs an order draft's goods lines with its package lines, visible only within this module.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity

internal data class SelfOrderDraft(
    val items: List<OrderGoodsItemEntity>,
    val packageItems: List<OrderPackageItemEntity>
)
