/*
 * Bundles the values one split-order load produces into a single immutable value: table name,
 * cards, allocation snapshots, primary order id, and the refunded goods and package items.
 */
package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.pos.bean.order.SplitOrderAllocationSnapshot
import com.selvero.xyxpos.pos.bean.order.SplitOrderCardData

internal data class SplitOrderLoadResult(
    val tableName: String,
    val cards: List<SplitOrderCardData>,
    val allocation: List<SplitOrderAllocationSnapshot>,
    val primaryOrderId: Long,
    val refundedItems: List<OrderGoodsItemEntity>,
    val refundedPackageItems: List<OrderPackageItemEntity>
)
