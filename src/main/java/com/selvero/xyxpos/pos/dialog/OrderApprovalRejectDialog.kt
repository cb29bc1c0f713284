/*
 * Runs a two-step reject flow for one approval item. First, a reason dialog collects a reason and
 * the selected payments. If the resulting progress is not completed, a refund confirmation is
 * shown for progress.nextPayment, and each confirm call advances it until completed, when
 * onConfirm receives the progress. Progress and the confirmation flag reset whenever item.detailId
 * changes. While submitting, every dismiss and confirm action is ignored.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.bean.order.OrderApprovalRefundPaymentUiState
import com.selvero.xyxpos.pos.bean.order.OrderApprovalRejectProgress
import com.selvero.xyxpos.pos.bean.order.OrderApproveItemUiState

@Composable
fun OrderApprovalRejectDialog(
    item: OrderApproveItemUiState,
    payments: List<OrderApprovalRefundPaymentUiState>,
    submitting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (OrderApprovalRejectProgress) -> Unit
) {
    // Keyed on detailId, so a different item starts over with an empty reason and the current
    // payments.
    var progress by remember(item.detailId) {
        mutableStateOf(OrderApprovalRejectProgress(orderId = item.orderId, reason = "", payments = payments))
    }
    var showingNextPayment by remember(item.detailId) { mutableStateOf(false) }

    // Keep only confirmations whose payment amount is unchanged in the new payment list.
    CoreLaunchedEffect(payments) {
        progress = progress.copy(
            payments = payments,
            confirmedPaymentIds = progress.confirmedPaymentIds.filterTo(LinkedHashSet()) { paymentId ->
                val previous = progress.payments.firstOrNull { it.paymentId == paymentId }
                val current = payments.firstOrNull { it.paymentId == paymentId }
                // An id survives only if it is present in both lists and the amounts compare
                // equal. For example, a payment whose amount drops from 50 to 40 must be confirmed
                // again.
                previous != null && current != null && previous.amount.compareTo(current.amount) == 0
            }
        )
    }

    // Steps back from the confirmation to the reason dialog, or else dismisses.
    fun handleBack() {
        if (submitting) return
        if (showingNextPayment) {
            showingNextPayment = false
        } else {
            onDismiss()
        }
    }

    BackHandler(enabled = false, onBack = ::handleBack)

    val nextPayment = progress.nextPayment
    if (showingNextPayment && nextPayment != null) {
        OrderPaymentRefundConfirmDialog(
            refundMethod = nextPayment.method,
            amountText = CoreMoneyFormatter.format(nextPayment.amount, true),
            message = nextPayment.paymentName,
            isLoading = submitting,
            onDismiss = {
                if (!submitting) {
                    showingNextPayment = false
                }
            },
            onConfirm = {
                if (!submitting && progress.nextPayment?.paymentId == nextPayment.paymentId) {
                    progress = progress.confirm(nextPayment.paymentId)
                    if (progress.completed) {
                        showingNextPayment = false
                        onConfirm(progress)
                    }
                }
            }
        )
        // Returning here means only the confirmation dialog is composed while it is showing.
        return
    }

    // key restarts the reason dialog's own composition state whenever the item changes.
    key(item.detailId) {
        OrderRejectReasonDialog(
            isRefund = progress.payments.isNotEmpty(),
            isFirstBatch = item.firstBatch,
            payments = progress.payments,
            remark = progress.reason,
            selectedIds = progress.confirmedPaymentIds,
            submitting = submitting,
            onDismiss = {
                if (!submitting) {
                    onDismiss()
                }
            },
            onConfirm = { reason, methods ->
                if (!submitting) {
                    // If the selection leaves nothing to confirm, it submits at once; otherwise it
                    // opens the per-payment confirmation.
                    progress = progress.withSelection(reason, methods)
                    if (progress.completed) {
                        onConfirm(progress)
                    } else {
                        showingNextPayment = true
                    }
                }
            }
        )
    }
}
