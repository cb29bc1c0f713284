/*
 * Decides what follows once an order in a group is handled. loadNextUnfinishedOrderId loads
 * related orders, pairs each id with its lifecycle status and asks OrderGroupCompletionResolver
 * for the next unfinished id. continueOrFinish then either finishes the hosting page when no id
 * remains or passes the next id to the selection callback.
 */
package com.selvero.xyxpos.pos.order

import android.app.Activity
import android.content.Context
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.OrderUtil

internal object OrderGroupCompletionCoordinator {
    private const val TAG = "OrderGroupCompletion"

    suspend fun loadNextUnfinishedOrderId(currentOrderId: Long): Long? {
        val nextOrderId = OrderGroupCompletionResolver.resolveNextUnfinishedOrderId(
            currentOrderId = currentOrderId,
            orderStatuses = OrderUtil.loadRelatedOrders(currentOrderId).mapNotNull { order ->
                order.id?.let { orderId->
                    orderId to OrderLifecycleStatus.fromStorageValue(order.orderStatus)
                }
            }
        )
        CoreLogger.i(TAG, "resolve next unfinished order currentOrderId=$currentOrderId nextOrderId=$nextOrderId")
        return nextOrderId
    }

    fun continueOrFinish(
        context: Context,
        currentOrderId: Long,
        nextOrderId: Long?,
        onOrderSelected: ((Long) -> Unit)?
    ) {
        if (nextOrderId == null) {
            CoreLogger.i(TAG, "order group completed, finish page currentOrderId=$currentOrderId")
            (context as? Activity)?.finish()
            return
        }
        // Without a callback, the page stays on the current order and only a warning is logged.
        val select =onOrderSelected ?: run {
            CoreLogger.w(
                TAG,
                "keep page because unfinished child exists but selection callback is missing" +
                        " currentOrderId=$currentOrderId nextOrderId=$nextOrderId"
            )
            return
        }
        CoreLogger.i(TAG, "continue order group currentOrderId=$currentOrderId nextOrderId=$nextOrderId")
        CustomerDisplayManager.interruptResultHoldForLatestContent()
        select(nextOrderId)
    }
}
