package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.data.order.CheckoutAmountDecision
import com.selvero.xyxpos.core.data.order.CheckoutAmountStatus
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.shop.ShopAuthUserEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.authorization.authorizedAction
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback
import com.selvero.xyxpos.core.ui.authorization.authorizedSuspendingConfirmation
import com.selvero.xyxpos.pos.bean.order.OrderBillRowUiState
import com.selvero.xyxpos.pos.bean.order.OrderDiscountOptionUiState
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.order.OrderReceivedPaymentUiState
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope

// Settlement area beside the bill: a column holding the order info card and the order summary card
// when settlement cards are shown.
@Composable
private fun RowScope.OrderSettlementSection(
    params: OrderDetailPageParams,
    showOrderInfoCard: Boolean,
    state: OrderPageUiState,
    visual: OrderSettlementVisualUiState,
    discountOptions: List<OrderDiscountOptionUiState>,
    specialShares: Map<String, ShopAuthUserEntity?>,
    paymentLocked: MutableState<Boolean>,
    selectedDiscountId: MutableState<String?>,
    discountState: MutableState<OrderSettlementDiscount>,
    discountDialogState: OrderSettlementDialogState,
    discountSaving: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    discountMessage: MutableState<String?>,
    availableDiscounts: List<OrderSettlementDiscount>,
    settlementVersion: MutableState<Int>,
    selectedPaymentId: MutableState<Long?>,
    decision: CheckoutAmountDecision,
    settlement: OrderSettlementSummary,
    operatorId: Long?,
    showChangeAmount: Boolean,
    changeAmountText: String,
    completeOrderAvailable: Boolean,
    receivedAmount: BigDecimal,
    onOrderCompleted: (BigDecimal) -> Unit,
    feeRows: List<OrderBillRowUiState>,
    discountRows: List<OrderBillRowUiState>,
    showAdjustmentRows: Boolean,
    completingOrder: MutableState<Boolean>,
    pendingPaymentChannel: MutableState<ShopPayChannelEntity?>,
    paymentAmountDialogVisible: MutableState<Boolean>,
    paymentAmountText: MutableState<String>,
    paymentMessage: MutableState<String?>,
    revokeInFlight: MutableState<Boolean>,
    selectedReceivedPayment: MutableState<OrderReceivedPaymentUiState?>,
    revokeDialogVisible: MutableState<Boolean>,
) {
    Spacer(modifier = Modifier.width(24.sdp()))
    // weight(1f) gives the settlement column all width left in the outer row after the bill and
    // the spacer.
    Column(
        modifier = Modifier.fillMaxHeight().weight(1f),
        verticalArrangement = Arrangement.spacedBy(12.sdp()),
    ) {
        // When settlement cards are hidden, the column stays empty but still takes its weighted
        // width and the leading spacer.
        if (params.workflowUiState.showSettlementCards) {
            // weight(1f) inside the column makes the card row fill the remaining height, so both
            // cards can use fillMaxHeight.
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // 左列：订单信息卡
                if (showOrderInfoCard) {
                    // The MutableState holders themselves are passed into the click handlers, so
                    // each handler reads and writes their current values when invoked. The
                    // remember keys only decide when the lambda is rebuilt. Payment input is
                    // enabled only when payment is not locked, visual and workflow both allow
                    // paying, no add-dish request is running and the order is not being completed.
                    OrderInfoCard(
                        discounts = discountOptions,
                        payments = state.paymentMethods,
                        specialShares = specialShares,
                        selectedPaymentId = selectedPaymentId.value,
                        onDiscountClick = remember(
                            params,
                            paymentLocked,
                            selectedDiscountId,
                            discountState,
                            discountDialogState,
                            discountSaving,
                            scope,
                            context,
                            discountMessage,
                            availableDiscounts,
                            settlementVersion,
                        ) {
                            { option: OrderDiscountOptionUiState ->
                                handleDiscountClick(
                                    params,
                                    discountDialogState,
                                    paymentLocked,
                                    selectedDiscountId,
                                    discountState,
                                    scope,
                                    discountSaving,
                                    context,
                                    availableDiscounts,
                                    discountMessage,
                                    settlementVersion,
                                    option.id,
                                )
                            }
                        },
                        onPaymentClick = remember(
                            selectedPaymentId,
                            params,
                            specialShares,
                            decision,
                            context,
                            settlement,
                        ) {
                            { channel: ShopPayChannelEntity ->
                                handlePaymentChannelClick(
                                    params,
                                    specialShares,
                                    decision,
                                    context,
                                    settlement,
                                    selectedPaymentId,
                                    completingOrder,
                                    pendingPaymentChannel,
                                    paymentAmountDialogVisible,
                                    paymentAmountText,
                                    paymentMessage,
                                    channel,
                                )
                            }
                        },
                        enabled = !paymentLocked.value && visual.paymentControlsEnabled &&
                            params.workflowUiState.payEnabled &&
                            !params.addDishRequesting &&
                            !completingOrder.value,
                        modifier = Modifier.width(584.sdp()).fillMaxHeight(),
                    )
                }
                // Held in a local so the remember key and the bound method reference below use the
                // same instance.
                val printPreferenceState = params.printPreferenceState
                // The selected id counts only while it still matches the current discount state.
                // When the selection is null or stale, onOrderDiscountClick below becomes null and
                // the summary gets no discount handler.
                val matchedDiscountId = selectedDiscountId.value?.takeIf {
                    matchesDiscountOption(discountState.value, it)
                }
                // controlsEnabled uses the same guards as the info card except the workflow
                // payEnabled flag. Revoking the last payment also needs an operatorId and no
                // revoke already in flight. Completing needs completeOrderAvailable and an
                // unlocked payment.
                OrderSummaryCard(
                    totalDueText = state.totalDueText,
                    billRows = state.billRows,
                    receivedAmountText = state.receivedAmountText,
                    receivedRows = state.receivedRows,
                    revokedRows = state.revokedRows,
                    feeRows = feeRows,
                    discountRows = discountRows,
                    showAdjustmentRows = showAdjustmentRows,
                    remainingAmountText = state.remainingAmountText,
                    paymentDue = decision.status == CheckoutAmountStatus.PAYMENT_DUE,
                    onAutoPrintChange = remember(printPreferenceState) {
                        // A bound method reference; it is rebuilt only when printPreferenceState
                        // is a different instance.
                        printPreferenceState::setAutoPrintEnabled
                    },
                    onOrderFeeClick = authorizedCallback(
                        "pos_tableOrder_eraseAmount",
                        operatorId,
                        remember(
                            discountSaving,
                            params,
                            paymentLocked,
                            scope,
                            context,
                            discountMessage,
                            availableDiscounts,
                            settlementVersion,
                            discountState,
                            selectedDiscountId,
                        ) {
                            { fee: Long ->
                                val current = discountState.value
                                // The discount is read from discountState when the fee is clicked,
                                // not when the lambda was remembered, so the erase amount is saved
                                // together with the latest discount even if the state changed
                                // since.
                                persistSettlementDiscount(
                                    params,
                                    scope,
                                    discountSaving,
                                    paymentLocked,
                                    context,
                                    availableDiscounts,
                                    discountMessage,
                                    settlementVersion,
                                    discountState,
                                    selectedDiscountId,
                                    current,
                                    fee,
                                )
                            }
                        },
                    ),
                    onOrderDiscountClick = matchedDiscountId?.let { discountId ->
                        remember(
                            params,
                            paymentLocked,
                            selectedDiscountId,
                            discountState,
                            discountDialogState,
                            discountSaving,
                            scope,
                            context,
                            discountMessage,
                            availableDiscounts,
                            settlementVersion,
                            discountId,
                        ) {
                            {
                                // Tapping the discount row in the summary goes through the same
                                // handler as choosing that option in the info card, using the
                                // matched id.
                                handleDiscountClick(
                                    params,
                                    discountDialogState,
                                    paymentLocked,
                                    selectedDiscountId,
                                    discountState,
                                    scope,
                                    discountSaving,
                                    context,
                                    availableDiscounts,
                                    discountMessage,
                                    settlementVersion,
                                    discountId,
                                )
                            }
                        }
                    },
                    onOrderFeeRequest = authorizedSuspendingConfirmation(
                        "pos_tableOrder_setAdditionalFee",
                        operatorId,
                        remember(
                            params,
                            context,
                            discountState,
                            discountMessage,
                            availableDiscounts,
                            discountSaving,
                            settlementVersion,
                        ) {
                            // The explicit suspend function type makes this a suspending lambda,
                            // which a bare lambda literal would not be;
                            // authorizedSuspendingConfirmation receives it as the request that
                            // runs after the additional-fee permission check.
                            val request: suspend (Long) -> Unit = { fee ->
                                saveAdditionalFee(
                                    params,
                                    context,
                                    availableDiscounts,
                                    discountState,
                                    discountMessage,
                                    discountSaving,
                                    settlementVersion,
                                    fee,
                                )
                            }
                            // The typed lambda is the value that remember keeps.
                            request
                        },
                    ),
                    onReceivedPaymentClick = remember {
                        { receivedPayment: OrderReceivedPaymentUiState ->
                            selectedReceivedPayment.value = receivedPayment
                            // The selected payment is set before the dialog flag, so the revoke
                            // dialog already has its payment when it becomes visible.
                            revokeDialogVisible.value = true
                        }
                    },
                    changeAmountText = if (decision.status == CheckoutAmountStatus.CHANGE_DUE || showChangeAmount) {
                        // Change is shown when the decision says change is due, or when
                        // showChangeAmount forces it for other statuses.
                        changeAmountText
                    } else {
                        // In every other case no change text is passed.
                        null
                    },
                    completeOrderEnabled = completeOrderAvailable && !paymentLocked.value,
                    completingOrder = completingOrder.value,
                    onCompleteOrder = authorizedAction(
                        "pos_tableOrder_completeOrder",
                        operatorId,
                        remember(operatorId, decision, discountDialogState, receivedAmount, onOrderCompleted) {
                            {
                                // decision and receivedAmount are remember keys, so the completion
                                // lambda is rebuilt whenever the amount or decision changes. The
                                // completingOrder holder is passed so completeOrderClick works on
                                // the same flag that disables the controls here.
                                completeOrderClick(
                                    operatorId,
                                    decision,
                                    discountDialogState,
                                    receivedAmount,
                                    onOrderCompleted,
                                    completingOrder,
                                )
                            }
                        },
                    ),
                    infoCardHidden = !showOrderInfoCard,
                    controlsEnabled = !paymentLocked.value &&
                        visual.paymentControlsEnabled &&
                        !params.addDishRequesting &&
                        !completingOrder.value,
                    canRevokeLastPayment = visual.revokePaymentEnabled &&
                        operatorId != null &&
                        !params.addDishRequesting &&
                        !completingOrder.value &&
                        !revokeInFlight.value,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
            }
        }
    }
}
