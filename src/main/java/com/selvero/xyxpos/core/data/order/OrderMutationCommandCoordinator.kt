/*
 * Defines one suspend entry point that submits an order mutation request against a Room database
 * under an expected shop scope, with a validateExecution callback supplied by the caller.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/** 订单写命令协调器：提交订单变更请求。 */
interface OrderMutationCommandCoordinator {
    suspend fun submit(
        database: CoreRoomDatabase,
        request: OrderMutationRequest,
        expectedShopToken: ShopDataScopeToken,
        validateExecution: () -> Unit,
    ): OrderMutationSubmitResult
}
