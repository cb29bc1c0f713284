/*
 * Performs the background send of a message that has already been persisted reliably, first
 * re-checking the shop scope and the request. Any failure is logged and swallowed, except
 * cancellation.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessage
import java.util.concurrent.CancellationException

/**
 * 在异步协程任务中携带数据作用域追踪启动，并在执行时复核。
 *
 * 业务链路已经完成可靠落库、调用方返回之后，这里才真正触发即时投递。
 * 发送失败只记录日志，不拖垮宿主作用域；取消在记录后继续向上抛出。
 */
internal suspend fun publishReliableBusinessMessage(
    shopToken: ShopDataScopeToken,
    sourceRequest: DeviceControlRequestContext?,
    message: BusinessMessage,
    database: CoreRoomDatabase?
) {
    try {
        // The checks run again at execution time, because the shop scope or the request may have
        // changed after the launch.
        ShopDataScope.requireUnchanged(shopToken)
        if (sourceRequest == null) {
            OrderSyncTaskService.ensureManager()
        } else {
            sourceRequest.requireCurrent()
        }
        OrderSyncTaskService.dispatchWithPeerRefresh(
            message,
            shopToken,
            database = database,
            sourceRequest = sourceRequest
        )
    } catch (cause: Throwable) {
        // Every throwable is logged, including failed scope or request checks.
        CoreLogger.e("OrderSyncTaskService", "可靠业务消息后台发送失败 token=$shopToken message=$message", cause)
        // Cancellation is rethrown so the coroutine still cancels cooperatively, while other
        // errors end here.
        if (cause is CancellationException) {
            throw cause
        }
    }
}
