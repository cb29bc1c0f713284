/*
 * Loads retained-void order ids from RetainedOrderVoidStore on the shared core database, passing
 * the expected shop id together with the set of changed order ids.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.RetainedOrderVoidStore

private suspend fun loadIncrementalRetainedVoidIds(
    expectedShopId: Long,
    changedOrderIds: Set<Long>
): Set<Long> {
    return RetainedOrderVoidStore.loadOrderIds(
        CoreDatabaseManager.database,
        expectedShopId,
        changedOrderIds
    )
}
