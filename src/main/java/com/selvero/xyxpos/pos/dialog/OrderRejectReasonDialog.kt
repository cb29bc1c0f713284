/*
 * Shows the dialog for rejecting an order. The outer composable reads shop notes from the shared
 * ShopInfoManager state, takes the REJECT_REASON entries and their default text, and passes them
 * with the caller's arguments to the content composable. The content composable picks a title and
 * header text, then hands everything to OrderRefundReasonDialogContent. It takes only plain values
 * and lambdas, so it does not depend on the global shop-note state.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopNoteType
import com.selvero.xyxpos.core.data.shop.toDefaultShopNoteText
import com.selvero.xyxpos.core.data.shop.toShopNoteTexts
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderApprovalRefundPaymentUiState
import com.selvero.xyxpos.pos.bean.order.OrderRefundMethod

@Composable
fun OrderRejectReasonDialog(
    isRefund: Boolean,
    isFirstBatch: Boolean = true,
    payments: List<OrderApprovalRefundPaymentUiState> = emptyList(),
    onDismiss: () -> Unit,
    onConfirm: (reason: String, paymentRefundMethods: Map<Long, OrderRefundMethod>) -> Unit,
    remark: String? = null,
    selectedIds: Set<Long> = emptySet(),
    submitting: Boolean = false
) {
    // The dialog recomposes whenever the shop-note flow emits, and it collects only while the
    // lifecycle is active, so the reason list stays current while the dialog is open.
    val shopNotes by ShopInfoManager.shopNoteState.collectAsStateWithLifecycle()
    OrderRejectReasonDialogContent(
        reasons = shopNotes.toShopNoteTexts(ShopNoteType.REJECT_REASON),
        defaultText = shopNotes.toDefaultShopNoteText(ShopNoteType.REJECT_REASON),
        isRefund = isRefund,
        isFirstBatch = isFirstBatch,
        payments = payments,
        onDismiss = onDismiss,
        onConfirm = onConfirm,
        remark = remark,
        selectedIds = selectedIds,
        loading = submitting
    )
}

@Composable
fun OrderRejectReasonDialogContent(
    reasons: List<String>,
    defaultText: String?,
    isRefund: Boolean,
    isFirstBatch: Boolean,
    payments: List<OrderApprovalRefundPaymentUiState>,
    onDismiss: () -> Unit,
    onConfirm: (reason: String, paymentRefundMethods: Map<Long, OrderRefundMethod>) -> Unit,
    remark: String? = null,
    selectedIds: Set<Long> = emptySet(),
    loading: Boolean = false
) {
    // The title depends only on whether payments were passed. An empty list gives pos_reject; a
    // list with one or more payments gives pos_reject_and_refund.
    val titleRes = when {
        payments.isEmpty() -> R.string.pos_reject
        else -> R.string.pos_reject_and_refund
    }
    // Branch order matters here. A non-empty payments list always shows the refund description,
    // even for a first batch. isFirstBatch chooses between the first-batch and added-batch text
    // only when there are no payments.
    val descRes = when {
        payments.isNotEmpty() -> R.string.pos_the_current_payment_method_will_be_refunded_and_the_refund
        isFirstBatch -> R.string.pos_reject_first_batch_description
        else -> R.string.pos_reject_added_batch_description
    }
    // remark becomes the starting reason, and selectedIds become the locked payment ids. onConfirm
    // is passed through unchanged, so the caller receives the reason and a map of refund methods
    // keyed by Long payment id.
    OrderRefundReasonDialogContent(
        reasons = reasons,
        defaultReason = defaultText,
        loading = loading,
        titleRes = titleRes,
        headerRes = descRes,
        payments = payments,
        onDismiss = onDismiss,
        onConfirm = onConfirm,
        initialReason = remark,
        lockedPaymentIds = selectedIds
    )
}
