/*
 * Registers an object with OrderSyncBridge as its order-mutation command coordinator, so a submit
 * through the bridge reaches submitOrderMutationCommand on this service.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationCommandCoordinator
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.OrderMutationSubmitResult
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/** 订单变更命令统一交由 submitOrderMutationCommand 提交。 */
internal fun OrderSyncTaskService.initializeTaskOrderMutationCommandAuthority() {
    // Each call builds a new anonymous coordinator, so running this initializer twice registers a
    // second instance; what the bridge does with a repeated registration is decided inside
    // registerOrderMutationCommandCoordinator.
    OrderSyncBridge.registerOrderMutationCommandCoordinator(object : OrderMutationCommandCoordinator {
        // Forwards all arguments unchanged; executionOrigin is passed uninvoked, so when it runs
        // is up to submitOrderMutationCommand.
        override suspend fun submit(
            database: CoreRoomDatabase,
            request: OrderMutationRequest,
            scopeToken: ShopDataScopeToken,
            executionOrigin: () -> Unit
        ): OrderMutationSubmitResult =
            submitOrderMutationCommand(database, request, scopeToken, executionOrigin)
    })
}
