/*
 * Re-applies the shop's configured receive sources to the in-memory approval queue, then reloads
 * the queue from the database. Sources and approval context are read first, outside
 * ShopDataScope.withUnchanged. Pruning and the count refresh run inside that block, and the
 * database load runs after it.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun reloadReceiveSourcePreferences(
    shopToken: ShopDataScopeToken,
    database: CoreRoomDatabase
) {
    val allowedSources = OrderApproveQueueManager.readConfiguredReceiveSources(shopToken.shopId)
    // filter copies into a new list, so removing from queue inside the loop does not disturb this
    // iteration.
    val visibleDetails = OrderApproveQueueManager.queue.values.filter { it.deptId == shopToken.shopId }
    val approvalContext = OrderApproveQueueManager.loadApprovalSourceContext(
        database = database,
        details = visibleDetails,
        shopId = shopToken.shopId
    )
    ShopDataScope.withUnchanged(shopToken) {
        OrderApproveQueueManager.autoOpenEventStore.clear()
        visibleDetails.forEach { detail ->
            val detailId = detail.id ?: return@forEach
            val order = approvalContext.ordersById[detail.orderId]
            val orderType = approvalContext.orderTypeByDetailId[detailId]
            // Entries that stay visible under the current source preferences are kept in the queue.
            if (
                OrderApproveQueueManager.isApprovalAreaVisible(
                    detail = detail,
                    order = order,
                    orderType = orderType
                ) &&
                OrderReceiveSourcePolicy.isVisible(allowedSources, detail.source, orderType)
            ) {
                return@forEach
            }
            // An entry is dropped if either the approval-area check or the source policy rejects
            // it.
            OrderApproveQueueManager.queue.remove(detailId)
        }
        OrderApproveQueueManager.refreshCurrentAndCount()
    }
    OrderApproveQueueManager.loadFromDatabase(database, shopToken)
}
