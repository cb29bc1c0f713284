/*
 * Renders the member recharge dialog from state holders and callbacks that the caller owns. It
 * reads those MutableStates and writes card, payment method, amount and option choices back into
 * them, while the caller computes the derived values (bonusAmount, receivedAmount, confirmEnabled,
 * submitting). A non-null successState replaces the whole form. While qrisDialogState is non-null,
 * a scan-payment dialog sits over the form. Its cancel and confirm buttons set a canceling or
 * confirming flag before launching the suspend callbacks, and those flags block further clicks and
 * dismissal. The preview wires both panels to local state only.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberRechargeActivityAmountUiState
import com.selvero.xyxpos.pos.bean.member.MemberRechargeDialogUiState
import com.selvero.xyxpos.pos.bean.member.MemberRechargePaymentMethodUiState
import com.selvero.xyxpos.pos.bean.member.MemberRechargeSuccessUiState
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState
import com.selvero.xyxpos.pos.dialog.OrderScanPaymentDialog
import com.hjq.toast.Toaster
import kotlinx.coroutines.CoroutineScope
import java.math.BigDecimal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.order.OrderPaymentMethodType

// Content of the recharge dialog: shows the success dialog once a recharge has finished,
// otherwise the header with the left and right panels, plus the QRIS payment dialog while
// a QRIS payment is pending.
@Composable
internal fun MemberRechargeDialogContent(
    state: MemberRechargeDialogUiState,
    activityAmounts: List<MemberRechargeActivityAmountUiState>,
    paymentMethods: List<MemberRechargePaymentMethodUiState>,
    submitting: Boolean,
    confirmEnabled: Boolean,
    bonusAmount: BigDecimal,
    receivedAmount: BigDecimal,
    quickEnterUnlockedState: MutableState<Boolean>,
    amountTextState: MutableState<String>,
    selectedActivityIdState: MutableState<String?>,
    selectedPaymentIdState: MutableState<Long?>,
    usePointsState: MutableState<Boolean>,
    optionCheckedState: MutableState<Boolean>,
    successState: MutableState<MemberRechargeSuccessUiState?>,
    qrisDialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    qrisPaymentResultState: MutableState<RemotePaymentResult?>,
    context: Context,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    doRecharge: () -> Unit,
    clearQrisState: () -> Unit,
    cancelQrisPayment: suspend CoroutineScope.(paymentId: Long?) -> Unit,
    confirmQrisPayment: suspend CoroutineScope.(transactionId: String) -> Unit
) {
    // Success takes priority: once the caller sets this, the form and any pending QRIS dialog are
    // no longer composed, because of the early return below.
    val successUiState = successState.value
    if (successUiState != null) {
        MemberRechargeSuccessDialog(successUiState, onDismiss)
        return
    }
    // The layout takes three slots (header, member panel, amount panel), and each panel receives
    // the modifier the layout hands it.
    MemberRechargeDialogLayout(
        onDismiss,
        {
            MemberRechargeHeader(onDismiss, quickEnterUnlockedState.value)
        },
        { panelModifier: Modifier ->
            val selectedActivityId = selectedActivityIdState.value
            val usePoints = usePointsState.value
            val selectedPaymentId = selectedPaymentIdState.value
            // Tapping the selected card again clears the selection.
            val onActivityClick = remember(selectedActivityIdState) {
                { amountCard: MemberRechargeActivityAmountUiState ->
                    selectedActivityIdState.value =
                        if (selectedActivityIdState.value == amountCard.id) null else amountCard.id
                }
            }
            // Tapping the selected payment method again clears the selection.
            val onPaymentMethodClick = remember(selectedPaymentIdState) {
                { method: MemberRechargePaymentMethodUiState ->
                    val currentId = selectedPaymentIdState.value
                    // With 3 selected, tapping 5 selects 5 and tapping 3 again gives null; with
                    // nothing selected, the tapped id is taken.
                    selectedPaymentIdState.value =
                        if (currentId == null || currentId != method.id) method.id else null
                }
            }
            // A null activity selection is passed to the panel as an empty string, since the panel
            // takes a non-null id.
            MemberRechargeLeftPanel(
                panelModifier,
                state.memberName,
                state.phone,
                state.memberCode,
                state.balanceText,
                activityAmounts,
                selectedActivityId.orEmpty(),
                paymentMethods,
                usePoints,
                selectedPaymentId,
                submitting,
                onActivityClick,
                onPaymentMethodClick
            )
        },
        { panelModifier: Modifier ->
            val amountText = amountTextState.value
            // The bonus and received amounts arrive already computed by the caller; this slot only
            // formats them for display.
            val bonusAmountText = CoreMoneyFormatter.formatDisplayNumber(bonusAmount)
            val receivedAmountText = CoreMoneyFormatter.formatDisplayNumber(receivedAmount)
            val optionChecked = optionCheckedState.value
            // Keyed on the state holder, so the same lambda instance is reused across
            // recompositions and rebuilt only when a different holder is passed.
            val onAmountChange = remember(amountTextState) {
                { nextAmount: String -> amountTextState.value = nextAmount }
            }
            val onCheckedChange = remember(optionCheckedState) {
                { checked: Boolean -> optionCheckedState.value = checked }
            }
            // Rebuilt only when the caller passes a new doRecharge instance.
            val onConfirm = remember(doRecharge) {
                { doRecharge() }
            }
            MemberRechargeRightPanel(
                amountText,
                bonusAmountText,
                receivedAmountText,
                optionChecked,
                submitting,
                confirmEnabled,
                panelModifier,
                onAmountChange,
                onCheckedChange,
                onConfirm
            )
        }
    )
    val qrisState = qrisDialogState.value
    if (qrisState != null) {
        // Each callback is keyed on qrisState. When a click stores a copy with canceling or
        // confirming set, the callbacks are rebuilt and see the new flags instead of the stale
        // snapshot.
        val onDismissRequest: () -> Unit = remember(qrisState) {
            {
                // Dismissal is ignored while a cancel or confirm is running, so the dialog state
                // is not cleared under an in-flight request.
                if (!qrisState.canceling && !qrisState.confirming) {
                    clearQrisState()
                }
            }
        }
        val onCancelClick: () -> Unit = remember(qrisState, scope, context, cancelQrisPayment) {
            {
                if (!qrisState.canceling && !qrisState.confirming) {
                    // Read at click time rather than captured, so the latest payment result is
                    // used; with no result, null is passed on to cancelQrisPayment.
                    val paymentId = qrisPaymentResultState.value?.id
                    // The flag is set before launching, so repeated taps and dismissal are blocked
                    // from this moment; copy keeps the rest of the dialog state.
                    qrisDialogState.value = qrisState.copy(canceling = true)
                    scope.launchIsolated {
                        cancelQrisPayment(paymentId)
                    }
                }
            }
        }
        val onConfirmClick: () -> Unit = remember(qrisState, context, scope, confirmQrisPayment) {
            {
                if (!qrisState.canceling && !qrisState.confirming) {
                    // A missing id becomes empty and surrounding spaces are trimmed: " TX1 " is
                    // sent as "TX1", while "   " counts as blank.
                    val transactionId = (qrisPaymentResultState.value?.transactionId ?: "").trim()
                    if (transactionId.isBlank()) {
                        // No flag is set on this path, so the dialog stays usable and the user can
                        // start the payment again.
                        Toaster.show(
                            context.getString(
                                R.string.pos_qris_transaction_id_missing_start_payment_again
                            )
                        )
                    } else {
                        // Same pattern as cancel: mark confirming first, then run the suspend
                        // confirm callback on the given scope.
                        qrisDialogState.value = qrisState.copy(confirming = true)
                        scope.launchIsolated {
                            confirmQrisPayment(transactionId)
                        }
                    }
                }
            }
        }
        // Drawn after the layout, so it appears over the recharge form rather than replacing it.
        OrderScanPaymentDialog(
            qrisState,
            onDismissRequest,
            onCancelClick,
            onConfirmClick
        )
    }
}

/**
 * Previews only the form layout with local state; the success and QRIS paths are not exercised.
 */
@Preview
@Composable
private fun MemberRechargeDialogPreview() {
    // Delegated local state lets edits made in the interactive preview update the panels straight
    // away.
    var amountText by remember { mutableStateOf("100") }
    var selectedPaymentMethodId by remember { mutableStateOf<Long?>(1L) }
    var enableActivity by remember { mutableStateOf(true) }

    OrderSystemTheme {
        // The first two arguments are a no-op dismiss and a locked header; the panels use named
        // slot arguments.
        MemberRechargeDialogLayout(
            {},
            { MemberRechargeHeader({}, false) },
            memberPanel = { panelModifier ->
                MemberRechargeLeftPanel(
                    panelModifier,
                    "\u6a21\u62df\u4f1a\u5458",
                    "13800000000",
                    "MOCK-0001",
                    "200.00",
                    emptyList(),
                    "",
                    listOf(
                        MemberRechargePaymentMethodUiState(
                            1L,
                            "Cash",
                            "CASH",
                            OrderPaymentMethodType.CASH,
                            ""
                        )
                    ),
                    true,
                    selectedPaymentMethodId,
                    false,
                    {},
                    { selectedPaymentMethodId = it.id }
                )
            },
            amountPanel = { panelModifier ->
                MemberRechargeRightPanel(
                    amountText,
                    "0",
                    amountText,
                    enableActivity,
                    false,
                    // Submitting needs a selected payment method and a positive amount
                    selectedPaymentMethodId != null && amountText.toBigDecimalOrNull()?.signum() == 1,
                    panelModifier,
                    { amountText = it },
                    { enableActivity = it },
                    {}
                )
            }
        )
    }
}
