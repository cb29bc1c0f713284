/*
 * Queues a reprint of both the guest and kitchen tickets for the current order and reports the
 * outcome through a prominent notice. A null order id only shows a toast and queues nothing.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R as PosR
import com.hjq.toast.Toaster

import java.util.concurrent.CancellationException

internal suspend fun reprintOrder(
    currentOrderId: Long?,
    context: Context
) {
    if (currentOrderId == null) {
        Toaster.show(context.getString(PosR.string.pos_no_orders_to_reprint))
        return
    }
    // 重新提交订单打印任务；取消异常继续向上抛出。
    runCatching {
        enqueueOrderPrintRequests(
            orderId = currentOrderId,
            printGuestTicket = true,
            printKitchenTicket = true
        )
    }.onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
    }.onSuccess {
        // Shown once enqueueOrderPrintRequests returns without throwing; the success notice
        // reflects that the requests were queued.
        CoreProminentNoticeManager.showSuccess(context.getString(R.string.core_common_reprint_queued))
    }.onFailure { throwable ->
        CoreLogger.e(
            "OrderPrint",
            "订单补打任务提交失败 orderId=$currentOrderId",
            throwable
        )
        // Prefers the request-failure text carried by the throwable, resolved against the context.
        // Any error without such text falls back to the generic not-queued message, so the user
        // always sees one error notice after the log entry.
        val requestFailureMessage = throwable.requestFailureTextOrNull()
            ?.resolve(context)
            ?: context.getString(R.string.core_common_reprint_not_queued)
        CoreProminentNoticeManager.showError(requestFailureMessage)
    }
}
