/*
 * Suspending entry point that returns the pending tasks loaded from the order-report queue,
 * unchanged.
 */
package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.core.data.order.OrderReportPendingTask
import com.selvero.xyxpos.core.data.order.OrderReportQueue

internal suspend fun loadPendingRecoveryTasks(): List<OrderReportPendingTask> {
    return OrderReportQueue.loadPendingTasks()
}
