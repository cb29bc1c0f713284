/*
 * Suspending lookup of the desk record tied to an order ID, passing through OrderUtil's nullable
 * result.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun deskRecordDeferred(orderId: Long): DeskRecordEntity? =
    OrderUtil.loadDeskRecordByOrderId(orderId)
