/*
 * Moves the currently open desk to the chosen target desk and then updates the UI. With no open
 * desk it shows a toast and returns false. Otherwise it shows a success notice naming the target,
 * passes the new id and name to the callback, closes the move dialog and returns true.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderMoveDeskUiState
import com.hjq.toast.Toaster

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startOrderMoveDesk(
    targetDesk: OrderMoveDeskUiState,
    currentDeskId: Long?,
    context: Context,
    onDeskChanged: (Long, String) -> Unit,
    showMoveDeskDialog: MutableState<Boolean>
): Boolean {
    if (currentDeskId == null) {
        Toaster.show(context.getString(R.string.pos_no_open_table_to_move))
        return false
    }
    // Only the move runs on the IO dispatcher; if it throws, none of the notice, callback or
    // dialog steps below run, and the dialog stays open.
    withContext(Dispatchers.IO) {
        OrderUtil.moveOpenDeskToDesk(currentDeskId, targetDesk.deskId)
    }
    CoreProminentNoticeManager.showSuccess(
        context.getString(R.string.pos_table_moved_to_format, targetDesk.name)
    )
    onDeskChanged(targetDesk.deskId, targetDesk.name)
    showMoveDeskDialog.value = false
    return true
}
