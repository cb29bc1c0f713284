/*
 * Saves the member chosen for member payment onto the order and holds a busy flag while the save
 * runs. On success it copies the member id and title into runtime state, closes the selection
 * dialog and reports the order change. On failure it logs the error and shows a notice, and the
 * dialog stays open.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.R

import java.util.concurrent.CancellationException

internal suspend fun saveOrderMemberSelection(
    memberPaymentSelecting: MutableState<Boolean>,
    memberSelectionOrderId: Long?,
    params: OrderDetailPageParams,
    selectedMemberId: Long?,
    selectedMemberText: String?,
    runtimeMemberId: MutableState<Long?>,
    runtimeMemberTitle: MutableState<String>,
    memberPaymentSelectDialogVisible: MutableState<Boolean>,
    context: Context,
) {
    // The busy flag is cleared again on every path, including cancellation.
    memberPaymentSelecting.value = true
    runCatching {
        // 把已选会员和显示名称写回订单。
        OrderUtil.updateOrderMember(
            orderId = memberSelectionOrderId,
            deskId = params.deskId,
            memberId = selectedMemberId,
            memberText = selectedMemberText,
        )
    }.onSuccess {
        runtimeMemberId.value = selectedMemberId
        // A null member text becomes an empty title.
        runtimeMemberTitle.value = selectedMemberText.orEmpty()
        memberPaymentSelectDialogVisible.value = false
        // The callback is skipped when there is no order id.
        memberSelectionOrderId?.let { params.onOrderChanged?.invoke(it) }
    }.onFailure {
        // 协程取消不视为保存失败，继续向上抛出
        if (it is CancellationException) {
            // The flag is cleared here because the rethrow skips the reset at the end.
            memberPaymentSelecting.value = false
            throw it
        }
        CoreLogger.e(
            tag = "mPayment",
            message = "会员支付选择会员保存失败 orderId=$memberSelectionOrderId memberId=$selectedMemberId",
            throwable = it,
        )
        CoreProminentNoticeManager.showError(
            context.getString(R.string.pos_save_failed_please_try_again)
        )
    }
    memberPaymentSelecting.value = false
}
