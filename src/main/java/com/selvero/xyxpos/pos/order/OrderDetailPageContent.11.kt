package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.LifecycleCoroutineScope
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.CheckoutAmountDecision
import com.selvero.xyxpos.core.data.order.CheckoutAmountStatus
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculator
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscountType
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.payment.OrderPaymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.paymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.PaymentBackendCommands
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback3
import com.selvero.xyxpos.pos.bean.order.OrderFreeOrderDialogUiState
import com.selvero.xyxpos.pos.bean.order.OrderOperationDialogType
import com.selvero.xyxpos.pos.bean.order.OrderOperationDialogUiState
import com.selvero.xyxpos.pos.bean.order.OrderWholeDiscountDialogUiState
import com.selvero.xyxpos.pos.dialog.OrderFreeOrderDialog
import com.selvero.xyxpos.pos.dialog.OrderWholeDiscountDialog
import com.hjq.toast.Toaster
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope

// Selects a payment method and, when the order can be paid, opens the scan or member payment dialog.
private fun onPaymentMethodClick(
    params: OrderDetailPageParams,
    payChannelMap: Map<Long, PayChannelEntity>,
    decision: CheckoutAmountDecision,
    context: Context,
    summary: OrderSettlementSummary,
    selectedPayChannelIdState: MutableState<Long?>,
    requestingState: MutableState<Boolean>,
    scanChannelState: MutableState<ShopPayChannelEntity?>,
    scanDialogVisibleState: MutableState<Boolean>,
    memberChannelState: MutableState<ShopPayChannelEntity?>,
    memberDialogVisibleState: MutableState<Boolean>,
    method: ShopPayChannelEntity
) {
    // The selection is recorded before any check, so a click that is rejected below still marks
    // this method as selected.
    selectedPayChannelIdState.value = method.id
    val orderId = params.pageState.orderId
    val payChannel = method.channelId?.let { payChannelMap[it] }
    val paymentMethodEnabled = isPaymentMethodEnabled(method, payChannelMap)
    val scanPayment = isScanPayment(method, payChannelMap)
    val memberPayment = isMemberPayment(method, payChannelMap)
    val canAttemptFromCurrentDevice = PaymentBackendCommands.canAttemptFromCurrentDevice()
    val canCompleteOfflinePayment = method.canCompleteOfflinePayment(payChannel)
    // && binds tighter than ||, so the click is rejected when pay and settle are both disabled, or
    // a request is running, or there is no order, or nothing is due, or the method is disabled. A
    // rejected click is only logged.
    if (!params.workflowUiState.payEnabled && !params.workflowUiState.settleEnabled ||
        requestingState.value || orderId == null ||
        decision.status != CheckoutAmountStatus.PAYMENT_DUE || !paymentMethodEnabled
    ) {
        CoreLogger.w(
            "mPayment",
            "\u652f\u4ed8\u65b9\u5f0f\u70b9\u51fb\u672a\u8fdb\u5165\u6536\u6b3e methodId=${method.id}" +
                " scanPayment=$scanPayment member=$memberPayment stage=${params.workflowUiState.stage}" +
                " payEnabled=${params.workflowUiState.payEnabled}" +
                " settleEnabled=${params.workflowUiState.settleEnabled}" +
                " requesting=${requestingState.value} orderId=$orderId" +
                " remaining=${summary.remainingAmount} enabled=$paymentMethodEnabled"
        )
    } else {
        // When only settling is enabled, settlement is requested first and the payment dialog
        // still opens afterwards. If onRequestSettle is null, this step is skipped.
        if (!params.workflowUiState.payEnabled) {
            params.onRequestSettle?.invoke()
        }
        // A payment dialog opens only if this device may attempt the payment or the channel can
        // complete offline. Otherwise a toast is shown and no dialog opens.
        if (!canAttemptFromCurrentDevice && !canCompleteOfflinePayment) {
            Toaster.show(context.getString(com.selvero.xyxpos.core.R.string.core_common_offline_online_payments_unavailable))
        } else if (scanPayment) {
            scanChannelState.value = method
            scanDialogVisibleState.value = true
        } else if (memberPayment) {
            memberChannelState.value = method
            memberDialogVisibleState.value = true
        } else {
            scanChannelState.value = method
            scanDialogVisibleState.value = true
        }
    }
}

/**
 * This forwards to handleDiscountClick unchanged, except that optionId moves to the last argument.
 */
private fun onDiscountOptionClick(
    optionId: String?,
    params: OrderDetailPageParams,
    dialogState: OrderSettlementDialogState,
    requestingState: MutableState<Boolean>,
    scanChannelState: MutableState<ShopPayChannelEntity?>,
    scanDialogVisibleState: MutableState<Boolean>,
    scope: CoroutineScope,
    memberChannelState: MutableState<ShopPayChannelEntity?>,
    context: Context,
    discountOptions: List<OrderDiscountUiOption>,
    discountState: MutableState<OrderSettlementDiscount>,
    memberDialogVisibleState: MutableState<Boolean>
) {
    handleDiscountClick(
        params,
        dialogState,
        requestingState,
        scanChannelState,
        scanDialogVisibleState,
        scope,
        memberChannelState,
        context,
        discountOptions,
        discountState,
        memberDialogVisibleState,
        optionId
    )
}

// Shows the change dialog when change is due, otherwise settles the order directly.
private fun <T> onSettleClick(
    orderId: Long?,
    decision: CheckoutAmountDecision,
    dialogState: OrderSettlementDialogState,
    changeAmount: BigDecimal,
    onSettle: ((T?) -> Unit)?,
    requestingState: MutableState<Boolean>
) {
    // Clicks are ignored while a request is running or when there is no order.
    if (!requestingState.value && orderId != null) {
        if (decision.status == CheckoutAmountStatus.CHANGE_DUE) {
            dialogState.operationDialogState =
                OrderOperationDialogUiState(OrderOperationDialogType.CHANGE, changeAmount)
        } else {
            // With no change due, onSettle receives null instead of an amount.
            onSettle?.invoke(null)
        }
    }
}

private fun onOperationDialogDismiss(
    dialogState: OrderSettlementDialogState,
    requestingState: MutableState<Boolean>
) {
    // While a request is running, the dialog cannot be dismissed, so it stays open until the
    // request finishes.
    if (!requestingState.value) {
        dialogState.operationDialogState = null
    }
}

private fun onChangeConfirm(
    orderId: Long?,
    dialogState: OrderSettlementDialogState,
    scope: CoroutineScope,
    context: Context,
    printReceipt: Boolean,
    openCashDrawer: Boolean
) {
    // The dialog closes even when orderId is null. In that case no settlement is launched.
    dialogState.operationDialogState = null
    if (orderId != null) {
        scope.launchIsolated {
            completeChangeSettlement(orderId, printReceipt, openCashDrawer, context)
        }
    }
}

private fun onChangeDismiss(
    orderId: Long?,
    dialogState: OrderSettlementDialogState,
    scope: CoroutineScope,
    context: Context
) {
    // Dismissing the change dialog does more than hide it: it still launches work for the order.
    dialogState.operationDialogState = null
    if (orderId != null) {
        scope.launchIsolated {
            dismissChangeSettlement(orderId, context)
        }
    }
}

@Composable
private fun WholeDiscountDialogContent(
    orderAmount: BigDecimal?,
    quickReasons: List<String>,
    currencySymbol: String?,
    dialogState: OrderSettlementDialogState,
    orderId: Long?,
    requestingState: MutableState<Boolean>,
    params: OrderDetailPageParams,
    scanChannelState: MutableState<ShopPayChannelEntity?>,
    scope: CoroutineScope,
    context: Context,
    scanDialogVisibleState: MutableState<Boolean>,
    discountOptions: List<OrderDiscountUiOption>,
    memberChannelState: MutableState<ShopPayChannelEntity?>,
    discountState: MutableState<OrderSettlementDiscount>,
    memberDialogVisibleState: MutableState<Boolean>
) {
    // orderAmount!! throws if the amount is null, so this dialog must only be shown once the order
    // amount is known.
    val uiState = OrderWholeDiscountDialogUiState(
        "",
        orderAmount!!,
        discountState.value,
        quickReasons,
        currencySymbol,
        com.selvero.xyxpos.pos.R.string.pos_discount
    )
    // Keying on dialogState keeps the same lambda across recompositions.
    val onDismiss = remember(dialogState) {
        {
            dialogState.wholeDiscountDialogVisible = false
            dialogState.pendingDiscountOptionId = null
            dialogState.pendingDiscountCancel = false
        }
    }
    // The keys list every value the lambda captures, so a change to any of them builds a fresh
    // callback instead of one holding stale state.
    val onConfirm = remember(
        orderAmount,
        dialogState,
        requestingState,
        params,
        scanChannelState,
        scope,
        context,
        scanDialogVisibleState,
        discountOptions,
        memberChannelState,
        discountState,
        memberDialogVisibleState
    ) {
        { modeId: String, inputValue: BigDecimal, remark: String? ->
            val discount = OrderSettlementCalculator.buildWholeOrderDiscount(
                orderAmount!!,
                modeId,
                inputValue,
                remark
            )
            // The same reset as onDismiss runs before persisting, so the dialog closes and any
            // pending option is dropped even if persisting fails.
            dialogState.wholeDiscountDialogVisible = false
            dialogState.pendingDiscountOptionId = null
            dialogState.pendingDiscountCancel = false
            persistSettlementDiscount(
                params,
                scope,
                requestingState,
                scanChannelState,
                context,
                discountOptions,
                scanDialogVisibleState,
                memberChannelState,
                discountState,
                memberDialogVisibleState,
                discount
            )
        }
    }
    // Confirm is routed through authorizedCallback3 with this key and orderId rather than passed
    // to the dialog directly.
    OrderWholeDiscountDialog(
        uiState,
        onDismiss,
        authorizedCallback3("pos_tableOrder_discountOrder", orderId, onConfirm)
    )
}

@Composable
private fun FreeOrderDialogContent(
    orderAmount: BigDecimal?,
    quickReasons: List<String>,
    currencySymbol: String?,
    dialogState: OrderSettlementDialogState,
    orderId: Long?,
    requestingState: MutableState<Boolean>,
    params: OrderDetailPageParams,
    scanChannelState: MutableState<ShopPayChannelEntity?>,
    scope: CoroutineScope,
    context: Context,
    scanDialogVisibleState: MutableState<Boolean>,
    discountOptions: List<OrderDiscountUiOption>,
    memberChannelState: MutableState<ShopPayChannelEntity?>,
    discountState: MutableState<OrderSettlementDiscount>,
    memberDialogVisibleState: MutableState<Boolean>
) {
    // orderAmount!! throws if the amount is null, the same precondition as the whole-order
    // discount dialog.
    val uiState = OrderFreeOrderDialogUiState(
        "",
        orderAmount!!,
        quickReasons,
        currencySymbol,
        com.selvero.xyxpos.pos.R.string.pos_comp
    )
    // Prefills the reason when the current discount is already a free order.
    val currentReason = if (discountState.value.type == OrderSettlementDiscountType.FREE) {
        discountState.value.reason
    } else {
        null
    }
    val onDismiss = remember(dialogState) {
        {
            dialogState.freeOrderDialogVisible = false
            dialogState.pendingDiscountOptionId = null
            dialogState.pendingDiscountCancel = false
        }
    }
    val onConfirm = remember(
        orderAmount,
        dialogState,
        requestingState,
        params,
        scanChannelState,
        scope,
        context,
        scanDialogVisibleState,
        discountOptions,
        memberChannelState,
        discountState,
        memberDialogVisibleState
    ) {
        { reason: String ->
            val discount = OrderSettlementCalculator.buildFreeOrderDiscount(orderAmount!!, reason)
            dialogState.freeOrderDialogVisible = false
            dialogState.pendingDiscountOptionId = null
            dialogState.pendingDiscountCancel = false
            persistSettlementDiscount(
                params,
                scope,
                requestingState,
                scanChannelState,
                context,
                discountOptions,
                scanDialogVisibleState,
                memberChannelState,
                discountState,
                memberDialogVisibleState,
                discount
            )
        }
    }
    // Confirm is routed through authorizedCallback with this key and orderId rather than passed
    // directly.
    OrderFreeOrderDialog(
        uiState,
        currentReason,
        onDismiss,
        authorizedCallback("pos_tableOrder_freeOrder", orderId, onConfirm)
    )
}

// Confirms the entered amount for the selected channel: QRIS goes to the scan flow, others are paid directly.
private fun onChannelPayAmountConfirm(
    params: OrderDetailPageParams,
    method: ShopPayChannelEntity,
    payChannelMap: Map<Long, PayChannelEntity>,
    summary: OrderSettlementSummary,
    scope: CoroutineScope,
    requestingState: MutableState<Boolean>,
    scanDialogVisibleState: MutableState<Boolean>,
    scanChannelState: MutableState<ShopPayChannelEntity?>,
    context: Context,
    qrisShowDialogState: MutableState<Boolean>,
    qrisAmountState: MutableState<String>,
    qrisReceivedState: MutableState<String>,
    qrisRemainingState: MutableState<String>,
    qrisActiveOrderIdState: MutableState<Long?>,
    qrisActiveOrderNoState: MutableState<String?>,
    qrisActivePayChannelIdState: MutableState<Long?>,
    qrisActiveChannelNameState: MutableState<String?>,
    qrisPictureState: MutableState<String?>,
    payingState: MutableState<Boolean>,
    lifecycleScope: LifecycleCoroutineScope,
    payAmount: BigDecimal
) {
    // Returning while a request is running keeps repeated taps from submitting twice.
    if (requestingState.value) {
        return
    }
    val orderId = params.pageState.orderId
    val deskId = params.deskId
    // Without a shop data scope token, the confirm is dropped silently and the dialog stays open.
    // The token is captured here, before launching, and passed into the submission.
    val token: ShopDataScopeToken = ShopDataScope.captureTokenOrNull() ?: return
    if (orderId != null) {
        val scanPayment = isScanPayment(method, payChannelMap)
        // Scan amounts must satisfy 0 < payAmount <= remaining. For example, with 50.00 remaining,
        // 60.00 or 0 is ignored and the dialog stays open. Other channels may go above the
        // remaining amount.
        if (scanPayment && (payAmount <= BigDecimal.ZERO || payAmount > summary.remainingAmount)) {
            return
        }
        val payChannel = method.channelId?.let { payChannelMap[it] }
        val amountMode = paymentRequestAmountMode(method, payChannel)
        // Change is due only when the mode allows overpaying. For example, with 45.50 remaining, a
        // payment of 50.00 gives 4.50 change. Under WITHIN_REMAINING, change is always zero.
        val changeAmount = if (amountMode != OrderPaymentRequestAmountMode.WITHIN_REMAINING &&
            payAmount > summary.remainingAmount
        ) {
            normalizeMoney(payAmount.subtract(summary.remainingAmount))
        } else {
            BigDecimal.ZERO
        }
        // The entry dialog closes and its channel is cleared before either path runs.
        scanDialogVisibleState.value = false
        scanChannelState.value = null
        if (scanPayment) {
            // Scan amounts were capped at the remaining amount above, so changeAmount is zero here
            // and is not passed on.
            launchQrisPayment(
                payChannelMap,
                context,
                scope,
                qrisShowDialogState,
                qrisAmountState,
                qrisReceivedState,
                qrisRemainingState,
                qrisActiveOrderIdState,
                qrisActiveOrderNoState,
                qrisActivePayChannelIdState,
                qrisActiveChannelNameState,
                qrisPictureState,
                params,
                requestingState,
                payingState,
                method,
                orderId,
                deskId,
                payAmount,
                BigDecimal.ZERO
            )
            // This return keeps the channel submission below from also running for a scan payment.
            return
        }
        // The submission runs in scope, while lifecycleScope is handed to it separately.
        scope.launchIsolated {
            submitChannelPayment(
                method,
                payChannel,
                context,
                orderId,
                payAmount,
                lifecycleScope,
                token,
                amountMode,
                deskId,
                payChannelMap,
                changeAmount,
                requestingState,
                payingState,
                params
            )
        }
    }
}

// Confirms a member payment; a member has to be selected first.
private fun onMemberPayAmountConfirm(
    params: OrderDetailPageParams,
    memberId: Long?,
    context: Context,
    method: ShopPayChannelEntity,
    payChannelMap: Map<Long, PayChannelEntity>,
    scope: CoroutineScope,
    requestingState: MutableState<Boolean>,
    memberRequiredState: MutableState<Boolean>,
    memberDialogVisibleState: MutableState<Boolean>,
    memberChannelState: MutableState<ShopPayChannelEntity?>,
    payingState: MutableState<Boolean>,
    payAmount: BigDecimal
) {
    if (requestingState.value) {
        return
    }
    val orderId = params.pageState.orderId
    val deskId = params.deskId
    // A missing order shows a toast and leaves the member dialog open.
    if (orderId == null) {
        Toaster.show(context.getString(com.selvero.xyxpos.pos.R.string.pos_the_payment_information_is_incomplete_please_initiate_payment_again))
        return
    }
    // Flagging memberRequiredState lets the dialog show that a member is needed. The dialog stays
    // open.
    if (memberId == null) {
        memberRequiredState.value = true
        Toaster.show(context.getString(com.selvero.xyxpos.pos.R.string.pos_please_select_a_member))
        return
    }
    val payChannel = method.channelId?.let { payChannelMap[it] }
    // The dialog closes only after both checks pass, so a failed check never loses the entered
    // amount.
    memberDialogVisibleState.value = false
    memberChannelState.value = null
    scope.launchIsolated {
        submitMemberPayment(
            context,
            method,
            payChannelMap,
            payAmount,
            orderId,
            memberId,
            deskId,
            requestingState,
            payChannel,
            payingState,
            params
        )
    }
}
