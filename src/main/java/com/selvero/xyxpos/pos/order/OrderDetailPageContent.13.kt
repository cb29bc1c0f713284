package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.OrderUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun executeOrderReprint(
    orderId: Long,
    printGuestTicket: Boolean,
    printKitchenTicket: Boolean,
): Result<Unit> = runCatching {
    enqueueOrderPrintRequests(orderId, printGuestTicket, printKitchenTicket)
}.onFailure { error ->
    // Cancellation is propagated instead of being reported as a failure
    if (error is CancellationException) throw error
    // After logging, the caller still receives the error as a failed Result.
    CoreLogger.e("OrderPrint", "订单补打任务提交失败 orderId=$orderId", error)
}

suspend fun executeOrderRush(orderId: Long, rejectedReason: String = ""): Result<Unit> = runCatching {
    val accepted = withContext(Dispatchers.IO) {
        OrderUtil.urgeDish(orderId)
    }
    // A false answer throws an IllegalStateException whose message is rejectedReason, so
    // runCatching returns it as a failed Result and it gets logged.
    check(accepted) { rejectedReason }
}.onFailure { error ->
    // Cancellation is propagated instead of being reported as a failure
    if (error is CancellationException) throw error
    CoreLogger.e("OrderRush", "订单催菜失败 orderId=$orderId", error)
}
