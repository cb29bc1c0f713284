/*
 * Submits an open-desk cancellation through the dialog state and acts on the outcome. A confirmed
 * cancel hides the dialog, resets the display or shows a notice, and finishes the activity;
 * anything else shows an error.
 */
package com.selvero.xyxpos.pos.order

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.dialog.OpenDeskCancelSubmissionState

internal suspend fun cancelOpenDeskAndClose(
    state: OpenDeskCancelSubmissionState,
    currentDeskId: Long?,
    context: Context,
    reason: String,
    currentOrderId: MutableState<Long?>,
    showCancelOpenDeskDialog: MutableState<Boolean>
) {
    // A null result means no submission took place
    val result = state.submit {
        cancelOpenDeskResult(
            currentDeskId = currentDeskId,
            cancelReason = reason,
            currentOrderId = currentOrderId
        )
    } ?: return
    result.onFailure { throwable ->
        CoreLogger.e("OrderPage", "取消开桌失败 deskId=$currentDeskId reason=$reason", throwable)
    }
    // Only a success carrying true counts; a success with false reaches the error path with a null
    // exception.
    val canceled = result.getOrNull() == true
    if (canceled) {
        showCancelOpenDeskDialog.value = false
        // A null desk id marks a quick order, so the customer display returns to idle, while a
        // desk order gets the success notice.
        if (currentDeskId == null) {
            CustomerDisplayManager.showIdle()
        }
        if (currentDeskId != null) {
            CoreProminentNoticeManager.showSuccess(context.getString(R.string.pos_table_opening_canceled))
        }
        (context as? Activity)?.finish()
        return
    }
    val exception = result.exceptionOrNull()
    CoreProminentNoticeManager.showError(
        openDeskCancelFailureMessage(
            failure = exception,
            quickOrder = currentDeskId == null
        ).resolve(context)
    )
}
