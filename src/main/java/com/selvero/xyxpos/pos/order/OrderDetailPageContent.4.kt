package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.RemoteConfirmedPaymentProjectionCoordinator
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

private fun persistSettlementDiscount(
    params: OrderDetailPageParams,
    scope: CoroutineScope,
    selectedEraseConfigId: MutableState<Long?>,
    discountSaving: MutableState<Boolean>,
    context: Context,
    settlementReceivedPayments: List<OrderSettlementPaymentLine>,
    runtimeSettlementDinerCount: MutableState<Int>,
    manualAdditionalFeeAmounts: MutableState<Map<Long, BigDecimal>>,
    activeSettlementDiscount: MutableState<OrderSettlementDiscount>,
    selectedDiscountId: MutableState<String?>,
    discount: OrderSettlementDiscount,
    eraseConfigId: Long? = null
) {
    // With no orderId nothing is saved and the saving flag is left untouched.
    val orderId = params.pageState.orderId ?: return
    // Blocks a second save while one is running. The flag is checked and set before launching, so
    // two quick taps cannot both start a save.
    if (discountSaving.value) return
    discountSaving.value = true
    scope.launchIsolated {
        try {
            val saved = orderActionWithNotice(
                context,
                "保存订单优惠 orderId=$orderId",
                R.string.pos_save_failed_please_try_again
            ) {
                saveSettlementDiscount(
                    orderId = orderId,
                    discount = discount,
                    settlementReceivedPayments = settlementReceivedPayments,
                    eraseConfigId = eraseConfigId,
                    runtimeSettlementDinerCount = runtimeSettlementDinerCount,
                    manualAdditionalFeeAmounts = manualAdditionalFeeAmounts
                )
            }.getOrElse {
                // 执行出错时直接结束，不再追加提示
                return@launchIsolated
            }
            // Local selection changes only after the save reports true. When it is false, the
            // previous discount stays active.
            if (saved) {
                activeSettlementDiscount.value = discount
                selectedDiscountId.value = resolveSelectedDiscountId(
                    discount,
                    params.pageState.discountOptions
                )
                // eraseConfigId defaults to null, so a save without one also clears the erase
                // selection.
                selectedEraseConfigId.value = eraseConfigId
                params.onOrderChanged?.invoke(orderId)
            } else {
                CoreProminentNoticeManager.showError(
                    context.getString(R.string.pos_save_failed_please_try_again)
                )
            }
        } finally {
            // Always resets in finally, so a failed, cancelled or early-returning save still
            // unlocks discount clicks.
            discountSaving.value = false
        }
    }
}

private fun cancelSettlementDiscount(
    dialogState: OrderSettlementDialogState,
    params: OrderDetailPageParams,
    scope: CoroutineScope,
    selectedEraseConfigId: MutableState<Long?>,
    discountSaving: MutableState<Boolean>,
    context: Context,
    settlementReceivedPayments: List<OrderSettlementPaymentLine>,
    runtimeSettlementDinerCount: MutableState<Int>,
    manualAdditionalFeeAmounts: MutableState<Map<Long, BigDecimal>>,
    activeSettlementDiscount: MutableState<OrderSettlementDiscount>,
    selectedDiscountId: MutableState<String?>
) {
    // Pending fields are cleared first. The active discount is then replaced by a default
    // OrderSettlementDiscount through the normal save path.
    dialogState.pendingDiscountOptionId = null
    dialogState.pendingDiscountCancel = false
    persistSettlementDiscount(
        params = params,
        scope = scope,
        selectedEraseConfigId = selectedEraseConfigId,
        discountSaving = discountSaving,
        context = context,
        settlementReceivedPayments = settlementReceivedPayments,
        runtimeSettlementDinerCount = runtimeSettlementDinerCount,
        manualAdditionalFeeAmounts = manualAdditionalFeeAmounts,
        activeSettlementDiscount = activeSettlementDiscount,
        selectedDiscountId = selectedDiscountId,
        discount = OrderSettlementDiscount()
    )
}

private fun handleDiscountClick(
    params: OrderDetailPageParams,
    dialogState: OrderSettlementDialogState,
    discountSaving: MutableState<Boolean>,
    selectedDiscountId: MutableState<String?>,
    activeSettlementDiscount: MutableState<OrderSettlementDiscount>,
    scope: CoroutineScope,
    selectedEraseConfigId: MutableState<Long?>,
    context: Context,
    settlementReceivedPayments: List<OrderSettlementPaymentLine>,
    runtimeSettlementDinerCount: MutableState<Int>,
    manualAdditionalFeeAmounts: MutableState<Map<Long, BigDecimal>>,
    discountOptionId: String
) {
    // Clicks are ignored while payment is disabled or a save is in progress.
    if (!params.workflowUiState.payEnabled || discountSaving.value) return

    val currentDiscount = activeSettlementDiscount.value
    // Both conditions must hold. An option that is only selected on the page but not saved does
    // not match the active discount, so clicking it again is not a cancel.
    val isCurrentSelectedDiscount =
        selectedDiscountId.value == discountOptionId &&
            currentDiscount.matchesDiscountOption(discountOptionId)

    // Pending fields are set before branching so the authorization dialog knows which option was
    // clicked and whether it is a cancel.
    dialogState.pendingDiscountOptionId = discountOptionId
    dialogState.pendingDiscountCancel = isCurrentSelectedDiscount
    when {
        // 手动折扣和免单需要弹权限输入框。
        discountOptionId == "manual_discount" || discountOptionId == "free_order" ->
            dialogState.discountAuthorizationVisible = true

        // 当前已经选中的预设折扣再次点击视为取消。
        isCurrentSelectedDiscount -> cancelSettlementDiscount(
            dialogState = dialogState,
            params = params,
            scope = scope,
            selectedEraseConfigId = selectedEraseConfigId,
            discountSaving = discountSaving,
            context = context,
            settlementReceivedPayments = settlementReceivedPayments,
            runtimeSettlementDinerCount = runtimeSettlementDinerCount,
            manualAdditionalFeeAmounts = manualAdditionalFeeAmounts,
            activeSettlementDiscount = activeSettlementDiscount,
            selectedDiscountId = selectedDiscountId
        )

        else -> {
            // 普通折扣只更新页面的选中状态。
            selectedDiscountId.value = discountOptionId
        }
    }
}

/**
 * Resets every QRIS payment field. The amounts return to BigDecimal.ZERO rather than null.
 */
fun clearQrisPaymentState(
    qrisDialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    channelSnapshotState: MutableState<OrderPaymentChannelSnapshot?>,
    remoteResultState: MutableState<RemotePaymentResult?>,
    pendingPaymentIdState: MutableState<Long?>,
    pendingOrderIdState: MutableState<Long?>,
    paidAmountState: MutableState<BigDecimal>,
    changeAmountState: MutableState<BigDecimal>,
    lastPaymentIdState: MutableState<Long?>
) {
    qrisDialogState.value = null
    channelSnapshotState.value = null
    remoteResultState.value = null
    pendingPaymentIdState.value = null
    pendingOrderIdState.value = null
    paidAmountState.value = BigDecimal.ZERO
    changeAmountState.value = BigDecimal.ZERO
    lastPaymentIdState.value = null
}

/**
 * Shared ending for a confirmed online payment. It clears the QRIS state, shows success on both
 * screens, then reports completion for orderId and result.id.
 */
private suspend fun deliverConfirmedOnlinePayment(
    context: Context,
    params: OrderDetailPageParams,
    qrisDialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    channelSnapshotState: MutableState<OrderPaymentChannelSnapshot?>,
    remoteResultState: MutableState<RemotePaymentResult?>,
    pendingPaymentIdState: MutableState<Long?>,
    pendingOrderIdState: MutableState<Long?>,
    paidAmountState: MutableState<BigDecimal>,
    changeAmountState: MutableState<BigDecimal>,
    lastPaymentIdState: MutableState<Long?>,
    orderId: Long,
    result: RemotePaymentResult
) {
    clearQrisPaymentState(
        qrisDialogState = qrisDialogState,
        channelSnapshotState = channelSnapshotState,
        remoteResultState = remoteResultState,
        pendingPaymentIdState = pendingPaymentIdState,
        pendingOrderIdState = pendingOrderIdState,
        paidAmountState = paidAmountState,
        changeAmountState = changeAmountState,
        lastPaymentIdState = lastPaymentIdState
    )
    CoreProminentNoticeManager.showSuccess(
        context.getString(CoreR.string.core_common_payment_successful)
    )
    // The payment has already succeeded, so a customer display failure is only logged and must not
    // stop the completion notice below.
    runCatching {
        CustomerDisplayManager.showPaymentResult(
            context.getString(CoreR.string.core_common_payment_successful),
            context.getString(CoreR.string.core_ui_payment_received),
            true
        )
    }.onFailure {
        // runCatching also catches coroutine cancellation; rethrow it so a cancelled caller stops
        // here instead of logging it and going on to notify completion.
        if (it is CancellationException) throw it
        CoreLogger.e(
            "mPayment",
            "在线支付已成功但副屏结果展示失败 orderId=$orderId paymentId=${result.id}",
            it
        )
    }
    // Runs last, after the QRIS state is cleared and the success notice is shown.
    params.notifyPaymentCompleted(orderId, result.id)
}

/**
 * Publishes and enqueues the confirmed scan payment, then finishes the flow using the session's
 * orderId and remote payment.
 */
suspend fun completeConfirmedQrisPayment(
    context: Context,
    params: OrderDetailPageParams,
    qrisDialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    channelSnapshotState: MutableState<OrderPaymentChannelSnapshot?>,
    remoteResultState: MutableState<RemotePaymentResult?>,
    pendingPaymentIdState: MutableState<Long?>,
    pendingOrderIdState: MutableState<Long?>,
    paidAmountState: MutableState<BigDecimal>,
    changeAmountState: MutableState<BigDecimal>,
    lastPaymentIdState: MutableState<Long?>,
    session: QrisPendingSession
) {
    // The confirmed scan payment is published before any UI state is cleared or completion is
    // reported.
    RemoteConfirmedPaymentProjectionCoordinator.publishAndEnqueueScanPayment(session)
    deliverConfirmedOnlinePayment(
        context = context,
        params = params,
        qrisDialogState = qrisDialogState,
        channelSnapshotState = channelSnapshotState,
        remoteResultState = remoteResultState,
        pendingPaymentIdState = pendingPaymentIdState,
        pendingOrderIdState = pendingOrderIdState,
        paidAmountState = paidAmountState,
        changeAmountState = changeAmountState,
        lastPaymentIdState = lastPaymentIdState,
        orderId = session.orderId,
        result = session.remotePayment
    )
}
