/*
 * Returns the committed snapshot's additional records, loading them by order id when the snapshot
 * or its records are null.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.util.OrderUtil

suspend fun OrderPageStateFactory.loadAdditionalRecords(
    committedSnapshot: OrderSyncBundle?,
    orderId: Long,
) = committedSnapshot?.additionalRecords ?: OrderUtil.loadOrderAdditionalRecords(orderId)
