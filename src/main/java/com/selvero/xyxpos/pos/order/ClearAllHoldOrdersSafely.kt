/*
 * Waits for the core database, captures the current shop-data scope token, then submits the IDs of
 * all held orders to the registered held-order deletion command.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.HeldOrderDeletionCommands
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope

suspend fun clearAllHoldOrdersSafelyBody(
    repository: LocalTableOrderRepository
) {
    CoreDatabaseManager.awaitInitialized()
    val submitScopeToken = ShopDataScope.captureToken()
    val orderIds = repository.getHoldOrders()
        .map { it.id }
    // If no deletion command is registered, this fails with MASTER_UNAVAILABLE and nothing is
    // submitted.
    val submit = HeldOrderDeletionCommands.submit
        ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    submit(orderIds, submitScopeToken)
}
