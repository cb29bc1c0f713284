/*
 * Runs a cancel-order check that loads the order's valid payments before it lets a cancellation go
 * ahead. CancelOrderFlowDialog owns four MutableState flags (loading, ready, loadFailed,
 * hasPayment), and refreshLatestPayments writes them from a coroutine. The flags pick one of three
 * dialogs: loading/retry, blocked, or reason. The same refresh runs when the dialog opens, on
 * retry, and again when the user confirms, so onConfirm is called only after a fresh load returns
 * no payments. The public entry point ignores dismissal while submitting and uses the repository
 * loader.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.res.stringResource

import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopNoteType
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderApprovalRefundPaymentUiState
import com.selvero.xyxpos.pos.order.OrderManualRefundRepository

import kotlinx.coroutines.CoroutineScope

import java.util.concurrent.CancellationException

/**
 * 撤单弹窗公开入口：默认由仓储按订单查询有效支付。
 */
@Composable
fun CancelOrderDialog(
    orderId: Long,
    type: ShopNoteType = ShopNoteType.CANCEL_REASON,
    onDismiss: () -> Unit,
    onConfirm: (reason: String, restoreStock: Boolean, needPushRevoke: Boolean) -> Unit,
    onCancelConfirmed: () -> Unit = onDismiss,
    submitting: Boolean = false,
) {
    // Keyed on submitting so the lambda is rebuilt when that flag changes; otherwise it would keep
    // the old value and allow dismissal during a submit.
    val guardedOnDismiss = remember(submitting, onDismiss) {
        {
            if (!submitting) {
                onDismiss()
            }
        }
    }
    CancelOrderFlowDialog(
        orderId = orderId,
        reasonType = type,
        onDismiss = guardedOnDismiss,
        onConfirm = onConfirm,
        loadPayments = OrderManualRefundRepository::loadRefundPayments,
        onCancelConfirmed = onCancelConfirmed,
        submitting = submitting,
    )
}

/**
 * 撤单流程弹窗：先通过回调查询有效支付，再决定展示“禁止撤单”或原因/恢复库存确认弹窗。
 */
@Composable
internal fun CancelOrderFlowDialog(
    orderId: Long,
    reasonType: ShopNoteType,
    onDismiss: () -> Unit,
    onConfirm: (reason: String, restoreStock: Boolean, needPushRevoke: Boolean) -> Unit,
    loadPayments: suspend (Long) -> List<OrderApprovalRefundPaymentUiState>,
    onCancelConfirmed: () -> Unit = onDismiss,
    submitting: Boolean = false,
) {
    // Coroutines launched here are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Strings are resolved here because refreshLatestPayments is not composable and cannot call
    // stringResource.
    val failedText = stringResource(R.string.pos_quick_order_cancel_failed)
    val hasPaymentText = stringResource(R.string.pos_action_cancel_has_payment)
    val loading = remember { mutableStateOf(false) }
    val ready = remember { mutableStateOf(false) }
    val loadFailed = remember { mutableStateOf(false) }
    val hasPayment = remember { mutableStateOf(false) }
    // Keyed on orderId, so opening the dialog for another order runs the check again.
    CoreLaunchedEffect(orderId) {
        // 撤单弹窗首次打开先等待一帧，再读取有效支付记录。
        withFrameNanos { }
        refreshLatestPayments(
            orderId = orderId,
            loadPayments = loadPayments,
            submitting = submitting,
            scope = scope,
            loading = loading,
            loadFailed = loadFailed,
            failedText = failedText,
            hasPayment = hasPayment,
            ready = ready,
            hasPaymentText = hasPaymentText,
        )
    }
    // The loading dialog shows before the first successful load. After a later failure, ready
    // stays true, but loadFailed brings this dialog back with a retry.
    if (!ready.value || loadFailed.value) {
        OrderCancelPaymentLoadingDialog(
            loading = loading.value,
            onDismiss = onDismiss,
            onRetry = {
                refreshLatestPayments(
                    orderId = orderId,
                    loadPayments = loadPayments,
                    submitting = submitting,
                    scope = scope,
                    loading = loading,
                    loadFailed = loadFailed,
                    failedText = failedText,
                    hasPayment = hasPayment,
                    ready = ready,
                    hasPaymentText = hasPaymentText,
                )
            },
        )
        return
    }
    // If a confirm-time refresh finds a payment, this dialog replaces the reason dialog.
    // onCancelConfirmed defaults to onDismiss.
    if (hasPayment.value) {
        OrderCancelPaymentBlockedDialog(
            onDismiss = onDismiss,
            onHandlePayment = onCancelConfirmed,
        )
        return
    }
    // Every captured value is a key, so the callback never holds an outdated scope, state or
    // onConfirm.
    val confirmCancel = remember(
        orderId,
        loadPayments,
        submitting,
        scope,
        loading,
        loadFailed,
        failedText,
        hasPaymentText,
        hasPayment,
        ready,
        onConfirm,
    ) {
        { reason: String, restoreStock: Boolean, needPushRevoke: Boolean ->
            refreshLatestPayments(
                orderId = orderId,
                loadPayments = loadPayments,
                submitting = submitting,
                scope = scope,
                loading = loading,
                loadFailed = loadFailed,
                failedText = failedText,
                hasPayment = hasPayment,
                ready = ready,
                hasPaymentText = hasPaymentText,
                onCheckConfirmed = { onConfirm(reason, restoreStock, needPushRevoke) },
            )
        }
    }
    // Reports busy while a payment check or an outside submit is running.
    CancelOrderReasonDialog(
        orderId = orderId,
        customReasonOptionTag = reasonType,
        onDismiss = onDismiss,
        onConfirm = confirmCancel,
        isOperatingOrder = loading.value || submitting,
    )
}

/**
 * 重新读取最新支付状态；入口打开、重试和确认撤单前都复用。
 */
private fun refreshLatestPayments(
    orderId: Long,
    loadPayments: suspend (Long) -> List<OrderApprovalRefundPaymentUiState>,
    submitting: Boolean,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    failedText: String,
    hasPayment: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    hasPaymentText: String,
    onCheckConfirmed: (() -> Unit)? = null,
) {
    // A tap during a running check or a submit is ignored, including its onCheckConfirmed, so
    // loads never overlap.
    if (loading.value || submitting) return
    loading.value = true
    // Clears an earlier failure so the loading dialog shows progress instead of the error state.
    loadFailed.value = false
    scope.launchIsolated {
        try {
            val payments = loadPayments(orderId)
            // A single payment is enough to block the cancellation.
            hasPayment.value = payments.isNotEmpty()
            // 拉取成功后才放行后续流程；未返回前不展示原因弹窗或执行撤单，避免误判为无支付。
            ready.value = true
            // Returning here skips onCheckConfirmed. For example, if confirm-time loading returns
            // one payment, the cancel callback never runs.
            if (hasPayment.value) {
                CoreProminentNoticeManager.showError(hasPaymentText)
                return@launchIsolated
            }
            onCheckConfirmed?.invoke()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // ready and hasPayment keep their previous values; only this flag sends the UI back to
            // the retry dialog.
            loadFailed.value = true
            CoreLogger.e("OrderCancel", "撤单读取有效支付失败 orderId=$orderId", exception)
            CoreProminentNoticeManager.showError(failedText)
        } finally {
            // Runs on every outcome, so the next refresh can pass the guard at the top.
            loading.value = false
        }
    }
}
