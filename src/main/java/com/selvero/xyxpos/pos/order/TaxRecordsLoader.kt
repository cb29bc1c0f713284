/*
 * Uses the committed snapshot's tax records, even an empty list; OrderUtil is queried only when
 * the snapshot or its records are null.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.data.order.OrderTaxRecordEntity
import com.selvero.xyxpos.core.util.OrderUtil

suspend fun loadTaxRecords(
    committedSnapshot: OrderSyncBundle?,
    orderId: Long
): List<OrderTaxRecordEntity> {
    return committedSnapshot?.taxRecords ?: OrderUtil.loadOrderTaxRecords(orderId)
}
