/*
 * Clears every local pending task on the IO dispatcher, then resets the running-operation marker
 * and shows a notice saying whether the clear succeeded.
 */
package com.selvero.xyxpos.setting.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRunningOperation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 清空全部本地待处理任务。 */
internal suspend fun clearAllPendingTasks(
    context: Context,
    runtime: ShopDataScopeToken,
    runningOperation: MutableState<RecoveryTaskRunningOperation?>
) {
    // Any failure other than cancellation is logged and becomes false, so the user sees the
    // failure notice instead of the error reaching the caller.
    val clearSuccess = runCatching {
        withContext(Dispatchers.IO) {
            clearPendingTasksSuccess(runtime)
        }
    }.onFailure { error ->
        if (error is CancellationException) throw error
        CoreLogger.e("RecoveryTasksDialog", "清除全部待处理任务失败", error)
    }.getOrDefault(false)
    // This runs after both success and failure, before the notice is shown.
    runningOperation.value = null
    CoreProminentNoticeManager.showInfo(
        context.getString(
            if (clearSuccess) {
                R.string.setting_all_pending_tasks_cleared
            } else {
                R.string.setting_failed_to_clear_pending_tasks
            }
        )
    )
}
