/*
 * Retries every order-report task in the current list on the IO dispatcher, then tells the user
 * either that the retries started or why they failed. Every exit, including cancellation, resets
 * the running-operation marker.
 */
package com.selvero.xyxpos.setting.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selvero.xyxpos.core.data.order.OrderReportPendingTask
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRunningOperation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 对当前列表中的全部订单补报待处理任务执行重试。 */
internal suspend fun retryAllOrderReports(
    context: Context,
    orderTasks: State<List<OrderReportPendingTask>>,
    runningOperation: MutableState<RecoveryTaskRunningOperation?>
) {
    try {
        // The token and the list copy are taken before switching dispatchers, so later changes to
        // the list state do not change which tasks are retried.
        val runtime = ShopDataScope.captureToken()
        val tasks = orderTasks.value.toList()
        withContext(Dispatchers.IO) {
            retryAllRecoveryTasks(tasks, runtime)
        }
        CoreProminentNoticeManager.showInfo(
            context.getString(R.string.setting_all_order_retries_started)
        )
    } catch (error: CancellationException) {
        // Rethrown so that cancellation is not reported as a failed retry.
        throw error
    } catch (error: Exception) {
        CoreLogger.e("RecoveryTasksDialog", "批量重试订单补报部分失败", error)
        // Uses the error's request-failure text when it has one, otherwise the generic
        // request-failed string.
        val message = error.requestFailureTextOrNull()?.resolve(context)
            ?: context.getString(com.selvero.xyxpos.corebase.R.string.core_base_request_failed)
        CoreProminentNoticeManager.showError(message)
    } finally {
        runningOperation.value = null
    }
}
