/*
 * Applies a new guest count to the open-desk info state and the optional callback, and returns
 * true. With no desk id, only local state changes. With a desk id, the diner number is saved on
 * the IO dispatcher first, and a success notice follows.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateStartOrderPeopleCount(
    currentDeskId: Long?,
    peopleCount: Int,
    onOpenDeskInfoChanged: ((StartOrderOpenDeskInfoUiState) -> Unit)?,
    context: Context,
    runtimeOpenDeskInfo: MutableState<StartOrderOpenDeskInfoUiState>
): Boolean {
    if (currentDeskId == null) {
        // The count is stored as text, so 4 becomes "4"; copy keeps every other field.
        val updatedDeskInfo = runtimeOpenDeskInfo.value.copy(guestCountText = peopleCount.toString())
        runtimeOpenDeskInfo.value = updatedDeskInfo
        onOpenDeskInfoChanged?.invoke(updatedDeskInfo)
        return true
    }
    // Local state is changed only after the save returns, so a save that throws leaves the shown
    // count as it was.
    withContext(Dispatchers.IO) {
        OrderUtil.updateOpenDeskDinerNumber(currentDeskId, peopleCount)
    }
    val updatedDeskInfo = runtimeOpenDeskInfo.value.copy(guestCountText = peopleCount.toString())
    runtimeOpenDeskInfo.value = updatedDeskInfo
    onOpenDeskInfoChanged?.invoke(updatedDeskInfo)
    CoreProminentNoticeManager.showSuccess(
        context.getString(R.string.pos_number_of_people_has_been_updated)
    )
    return true
}
