/*
 * Connects the core BusinessMessageDispatcher contract to OrderSyncTaskService. A dispatch runs
 * the optional validation, captures the device-control request context for the shop token,
 * forwards the message with that context, and copies the service result into the core result type.
 * The object keeps no state of its own.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageDispatcher
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.CoreBusinessMessageDispatchResult
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

object BusinessMessageDispatcherAdapter : BusinessMessageDispatcher {
    override suspend fun dispatchBusinessMessage(
        type: BusinessMessageType,
        body: String?,
        orderId: Long?,
        tableId: Long?,
        businessKey: String?,
        shopId: Long,
        shopToken: ShopDataScopeToken?,
        database: CoreRoomDatabase,
        validateExecution: (() -> Unit)?
    ): CoreBusinessMessageDispatchResult {
        // validateExecution runs first; an exception from it aborts the dispatch before any
        // capture. It is passed on as well, so the service repeats it before publishing.
        validateExecution?.invoke()
        // The context is captured after validation and before the dispatch, because the service
        // receives it as sourceRequest. shopToken may be null here.
        val deviceControlRequestContext = OrderSyncTaskService.captureDeviceControlRequest(shopToken)
        // orEmpty sends a null body as an empty string. The caller's shopToken goes on as
        // expectedShopToken, so the service checks against the same scope.
        val result = OrderSyncTaskService.dispatchBusinessMessage(
            type,
            body.orEmpty(),
            orderId,
            tableId,
            businessKey,
            shopId = shopId,
            expectedShopToken = shopToken,
            database = database,
            sourceRequest = deviceControlRequestContext,
            validateExecution = validateExecution
        )
        // Copies the message id and the targetSns, successSns and failedSns values from the
        // service result into the core type.
        return CoreBusinessMessageDispatchResult(
            messageId = result.messageId,
            targetSns = result.targetSns,
            successSns = result.successSns,
            failedSns = result.failedSns
        )
    }
}
