/*
 * Asks RetainedOrderVoidStore, using the shared core database, whether one order is recorded as a
 * retained void for the expected shop.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.RetainedOrderVoidStore

private suspend fun isDetailRetainedVoid(expectedShopId: Long, orderId: Long): Boolean {
    return RetainedOrderVoidStore.contains(
        CoreDatabaseManager.database,
        expectedShopId,
        orderId
    )
}
