/*
 * Submits one order's pre-check print job and returns false, after logging, on any failure except
 * cancellation.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import java.util.concurrent.CancellationException

internal suspend fun submitPreCheckPrintTask(targetOrderId: Long): Boolean {
    // Cancellation is rethrown below so the caller's coroutine still stops.
    return runCatching {
        CorePrintCoordinatorStore.get().printPreCheckOrder(targetOrderId)
    }.getOrElse { error ->
        if (error is CancellationException) throw error
        CoreLogger.e("OrderPreCheck", "预结单打印任务提交失败 orderId=$targetOrderId", error)
        false
    }
}
