/*
 * Runs a row retry from the UI and reports the outcome. It captures the current shop scope token,
 * runs the blocking retry on the IO dispatcher, then shows a success or error notice.
 * runningOperation is set to null on every exit path, including cancellation.
 */
package com.selvero.xyxpos.setting.dialog

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.corebase.R as CoreBaseR
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRowUiState
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRunningOperation

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun retryRecoveryRowWithNotice(
    context: Context,
    row: RecoveryTaskRowUiState,
    runningOperation: MutableState<RecoveryTaskRunningOperation?>
) {
    try {
        // The token is taken on the calling dispatcher before the thread switch, so the retry is
        // checked against the scope as it was when the retry started.
        val expectedScope = ShopDataScope.captureToken()
        withContext(Dispatchers.IO) {
            retryRecoveryRow(expectedScope, row)
        }
        CoreProminentNoticeManager.showInfo(
            message = context.getString(R.string.setting_order_retry_started)
        )
    } catch (e: CancellationException) {
        // Cancellation propagates untouched, and the finally block still clears the running
        // operation.
        throw e
    } catch (e: Exception) {
        CoreLogger.e(tag = "RecoveryTasksDialog", message = "重试订单补报失败 row=$row", throwable = e)
        // Uses the request-specific failure text when the exception provides one, and otherwise
        // falls back to the generic request-failed string.
        CoreProminentNoticeManager.showError(
            message = e.requestFailureTextOrNull()?.resolve(context)
                ?: context.getString(CoreBaseR.string.core_base_request_failed)
        )
    } finally {
        runningOperation.value = null
    }
}
