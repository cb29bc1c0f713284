package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageDispatcher
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.CoreBusinessMessageDispatchResult
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.util.concurrent.CancellationException

object BusinessMessageDispatcherAdapter : BusinessMessageDispatcher {
    override suspend fun dispatchBusinessMessage(
        type: BusinessMessageType,
        sourceSn: String?,
        orderId: Long?,
        resultMessageId: Long?,
        payloadJson: String,
        groupId: Long,
        expectedShopToken: ShopDataScopeToken?,
        database: CoreRoomDatabase?,
        beforePublish: (() -> Unit)?
    ): CoreBusinessMessageDispatchResult {
        // If beforePublish is given, it runs first; an exception from it aborts the dispatch
        // before any capture. A null capture still falls through to the master-data branch below.
        val deviceControlRequestContext = run {
            if (beforePublish != null) {
                beforePublish()
                OrderSyncTaskService.captureDeviceControlRequest(expectedShopToken)
            } else {
                null
            }
        } ?: if (type == BusinessMessageType.MASTER_DATA_SYNC_REQUEST) {
            // Master data sync requests still try to capture a control context, ignoring failures
            try {
                OrderSyncTaskService.captureDeviceControlRequest(expectedShopToken)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                null
            }
        } else {
            null
        }
        // beforePublish is passed on as well, after having already been called above when
        // non-null.
        val result = OrderSyncTaskService.dispatchBusinessMessage(
            type,
            sourceSn,
            orderId,
            resultMessageId,
            payloadJson,
            shopId = groupId,
            expectedShopToken = expectedShopToken,
            sourceRequest = deviceControlRequestContext,
            database = database,
            beforePublish = beforePublish
        )
        return CoreBusinessMessageDispatchResult(
            messageId = result.messageId,
            targetSns = result.targetSns,
            successSns = result.successSns,
            failedSns = result.failedSns
        )
    }
}
