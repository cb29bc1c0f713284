/*
 * Shows the user the outcome of a submitted start order. A print failure is always logged with the
 * order id and shown as a warning, whatever syncIssue holds. The success notice appears only when
 * printing did not fail and syncIssue is null. A sync issue without a print failure shows nothing
 * here.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.order.OrderSubmissionSyncIssue
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager

internal fun notifyStartOrderOutcome(
    context: Context,
    submittedOrderId: Long,
    printFailure: Throwable?,
    syncIssue: OrderSubmissionSyncIssue?
) {
    if (printFailure != null) {
        CoreLogger.e(
            "QuickOrder",
            "订单已保存但打印任务提交失败 orderId=$submittedOrderId",
            printFailure
        )
        CoreProminentNoticeManager.showWarning(
            context.getString(R.string.core_common_saved_print_job_not_queued)
        )
    } else if (syncIssue == null) {
        CoreProminentNoticeManager.showSuccess(
            context.getString(R.string.core_common_order_placed_successfully)
        )
    }
}
