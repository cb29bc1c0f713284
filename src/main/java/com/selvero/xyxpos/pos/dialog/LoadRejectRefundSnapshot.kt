/*
 * Loads the offline refund snapshot for rejecting an approval item into caller-owned Compose
 * states, or logs and shows a prominent error when loading fails.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.bean.order.OrderApprovalOfflineRefundUiState
import com.selvero.xyxpos.pos.bean.order.OrderApproveItemUiState
import com.selvero.xyxpos.pos.order.OrderApproveRuntimeRepository

import java.util.concurrent.CancellationException

private suspend fun loadRejectRefundSnapshot(
    item: OrderApproveItemUiState,
    rejectRefund: MutableState<OrderApprovalOfflineRefundUiState?>,
    pendingRejectItem: MutableState<OrderApproveItemUiState?>,
    operationFailedText: String,
    processing: MutableState<Boolean>
) {
    try {
        val snapshot = OrderApproveRuntimeRepository.loadRejectRefund(item)
        rejectRefund.value = snapshot
        // The item is set only after its snapshot is stored, so it never points to a missing
        // snapshot.
        pendingRejectItem.value = item
    } catch (throwable: Throwable) {
        // Cancellation is rethrown so the coroutine stops instead of showing a failure notice.
        if (throwable is CancellationException) throw throwable
        CoreLogger.e("ApproveDialog", "load reject payment snapshot failed", throwable)
        CoreProminentNoticeManager.showError(operationFailedText)
    } finally {
        // This runs on success, failure and cancellation, so the busy flag is always cleared.
        processing.value = false
    }
}
