/*
 * Retries each pending order-report task in turn against a captured shop scope token. A failure on
 * one task does not stop the rest, and all collected failures are passed to SyncFailureIsolation
 * at the end.
 */
package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.core.data.order.OrderReportPendingTask
import com.selvero.xyxpos.core.data.order.OrderReportQueue
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.diagnosticOrNull

import java.util.concurrent.CancellationException

internal fun retryAllRecoveryTasks(
    tasks: List<OrderReportPendingTask>,
    expected: ShopDataScopeToken
) {
    // Every task is attempted; failures are collected and reported together afterwards.
    val failures = mutableListOf<Exception>()
    tasks.mapNotNull { task ->
        try {
            ShopDataScope.withUnchanged(expected) {
                // A task from another shop throws IllegalArgumentException, so it is counted as a
                // failure and not retried.
                require(task.shopId == expected.shopId)
                // A false result from retry throws IllegalStateException, so a rejected retry is
                // also counted as a failure.
                check(OrderReportQueue.retry(task.orderId))
            }
            Unit
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it stops the loop instead of being recorded as a task
            // failure.
            throw e
        } catch (e: Exception) {
            failures.add(e)
            diagnosticOrNull("retry_order_report") {
                CoreLogger.e(
                    tag = "RecoveryTasksDialog",
                    message = "重试订单补报失败 task=$task",
                    throwable = e
                )
            }
            null
        }
    }
    SyncFailureIsolation.requireComplete(failures)
}
