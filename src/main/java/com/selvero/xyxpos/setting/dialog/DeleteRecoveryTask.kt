/*
 * Deletes one pending order-report task on the IO dispatcher, logs any failure except
 * cancellation, then clears the running operation and shows a success or failure notice.
 */
package com.selvero.xyxpos.setting.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.order.OrderReportPendingTask
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRunningOperation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteRecoveryTask(
    context: Context,
    task: OrderReportPendingTask,
    expectedShopToken: ShopDataScopeToken,
    runningOperation: MutableState<RecoveryTaskRunningOperation?>
) {
    val result = runCatching {
        // The deletion counts as done only when discardPendingTask returns true; a false return
        // and a logged exception both lead to the failure notice.
        withContext(Dispatchers.IO) { discardPendingTask(task, expectedShopToken) }
    }.onFailure {
        // Cancellation is propagated instead of being reported as a failed deletion
        if (it is CancellationException) throw it
        CoreLogger.e("RecoveryTasksDialog", "删除订单补报任务失败", it)
    }
    val deleted = result.getOrDefault(false)
    // Reached on both outcomes; a rethrown cancellation skips both this reset and the notice.
    runningOperation.value = null
    CoreProminentNoticeManager.showInfo(
        context.getString(
            if (deleted) {
                R.string.setting_pending_task_deleted
            } else {
                R.string.setting_failed_to_delete_pending_task
            }
        )
    )
}
