/*
 * Renders the body of a refund dialog where the user picks a reason, either a preset chip or
 * custom text, and a refund method for each payment, then passes both to onConfirm. Two pieces of
 * state drive it. The reason selection is seeded from initialReason and defaultReason and can be
 * re-resolved when the preset list changes. The method map is keyed by payment id and rebuilt
 * whenever the payments list changes. While loading is true, dismissal and every input are
 * disabled, and the confirm button also needs a non-blank resolved reason.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.R as PosR
import com.selvero.xyxpos.pos.bean.order.OrderApprovalRefundPaymentUiState
import com.selvero.xyxpos.pos.bean.order.OrderRefundMethod

@Composable
fun OrderRefundReasonDialogContent(
    reasons: List<String>,
    defaultReason: String?,
    loading: Boolean,
    @StringRes titleRes: Int,
    @StringRes headerRes: Int,
    payments: List<OrderApprovalRefundPaymentUiState>,
    onDismiss: () -> Unit,
    onConfirm: (String, Map<Long, OrderRefundMethod>) -> Unit,
    initialReason: String? = null,
    lockedPaymentIds: Set<Long> = emptySet(),
    methodOverrides: Map<Long, OrderRefundMethod> = emptyMap(),
    extraContent: @Composable () -> Unit = {},
) {
    // Seeded once per composition; later changes to initialReason alone do not reset it, only the
    // effect below does.
    var reason by remember {
        mutableStateOf<OperationReasonSelectionUiState>(
            OperationReasonSelectionUiState.fromExistingReason(initialReason, reasons, defaultReason),
        )
    }
    // Becomes true on the first chip tap or custom-text edit, and from then on a change to the
    // preset list no longer discards the user's choice.
    var reasonEdited by remember { mutableStateOf(false) }
    // Re-resolve the selection when the preset reasons change; a user-picked preset that is gone is re-resolved against the new list.
    CoreLaunchedEffect(reasons, defaultReason) {
        reason =
            if (!reasonEdited) {
                // Untouched selections follow the new reasons and defaultReason as if the dialog
                // had just opened.
                OperationReasonSelectionUiState.fromExistingReason(initialReason, reasons, defaultReason)
            } else {
                val selectedReason = reason.selectedReason
                // A custom entry, an empty selection, or a preset still present in the new list is
                // kept as it is.
                if (reason.customSelected || selectedReason == null || selectedReason in reasons) reason else OperationReasonSelectionUiState.fromExistingReason(selectedReason, reasons)
            }
    }
    // Keyed on payments, so a new payments list drops any methods the user has picked and rebuilds
    // the map; with duplicate payment ids, associate keeps the last one.
    var methods by remember(payments) {
        mutableStateOf(
            payments.associate { payment ->
                val method = methodOverrides[payment.paymentId] ?: payment.method
                // Example: with an override of OTHER_OFFLINE for payment 7 whose channel options
                // exclude it, payment 7 starts on the first listed option; if the channel has no
                // options, the override is kept.
                val options = OrderRefundMethod.optionsForChannel(payment.channelCode)
                // A method the channel does not offer starts as the channel's first option.
                payment.paymentId to (if (method in options) method else options.firstOrNull() ?: method)
            },
        )
    }
    // Recomputed on every recomposition, so the value sent to onConfirm always matches what the
    // confirm button was enabled for.
    val confirmReason = reason.resolvedReason(reasons)
    // Tapping outside or pressing back is ignored while loading, so a refund in progress cannot be
    // abandoned from here.
    BaseDialog(
        onDismiss = { if (!loading) onDismiss() },
        config =
            BaseDialogConfig(
                background = DialogBackground.ColorBackground(Color.White),
                cornerRadiusDp = 10f,
                maxWidthDp = 800f,
            ),
    ) {
        CoreDialogScaffold(
            title = stringResource(titleRes),
            onClose = onDismiss,
            closeEnabled = !loading,
            scrollable = false,
            topPadding = 40.sdp,
            bottomPadding = 24.sdp,
            actions = {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.sdp())) {
                    // Cancel calls onDismiss directly and relies only on its disabled state during
                    // loading.
                    RefundActionButton(stringResource(CoreR.string.core_common_cancel), !loading, Color.White, Color(0xFF364153), Color(0xFFD1D5DC), Modifier.weight(1f), onDismiss)
                    // Blocks confirmation until a preset is chosen or non-whitespace custom text
                    // is entered.
                    val confirmEnabled = !loading && confirmReason.isNotBlank()
                    // The label reads Confirm when there are no payments to route, otherwise
                    // Continue. The current method map is passed as it stands, including entries
                    // for locked payments.
                    RefundActionButton(
                        if (payments.isEmpty()) stringResource(CoreR.string.core_common_confirm) else stringResource(CoreR.string.core_common_continue),
                        confirmEnabled,
                        if (confirmEnabled) Color(0xFFFF5C00) else Color(0xFFE2E8F0),
                        Color.White,
                        Color.Transparent,
                        Modifier.weight(1f),
                    ) { onConfirm(confirmReason, methods) }
                }
            },
        ) {
            Text(text = stringResource(headerRes), color = Color(0xFF6A7282), fontSize = 26.ssp())
            // One block per payment, in list order, showing its name, formatted amount and method
            // picker.
            payments.forEach { payment ->
                Column(verticalArrangement = Arrangement.spacedBy(12.sdp()), horizontalAlignment = Alignment.Start) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(text = payment.paymentName, modifier = Modifier.weight(1f), fontSize = 24.ssp())
                        Text(text = CoreMoneyFormatter.format(payment.amount), fontSize = 24.ssp())
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Text(text = stringResource(PosR.string.pos_refund_method), modifier = Modifier.weight(1f), fontSize = 24.ssp())
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                            // Locked payments show their method but cannot change it. A pick
                            // replaces one entry in a new immutable map, which triggers
                            // recomposition.
                            OrderRefundMethodPicker(
                                channel = payment.channelCode,
                                selectedMethod = methods[payment.paymentId] ?: payment.method,
                                enabled = !loading && payment.paymentId !in lockedPaymentIds,
                                onSelected = { method -> methods = methods + (payment.paymentId to method) },
                            )
                        }
                    }
                    // The note depends on which options the channel offers, not on the method
                    // currently selected.
                    if (OrderRefundMethod.optionsForChannel(payment.channelCode).contains(OrderRefundMethod.OTHER_OFFLINE)) {
                        Text(text = stringResource(PosR.string.pos_this_payment_method_does_not_support_automatic_refund_online_please), color = Color(0xFF6A7282), fontSize = 24.ssp())
                    }
                }
            }
            // The red asterisk marks the reason as required, matching the non-blank check on the
            // confirm button.
            Row(horizontalArrangement = Arrangement.Start) {
                Text(text = stringResource(PosR.string.pos_reason_for_selection), color = Color(0xFF6A7282), fontSize = 26.ssp())
                Text(text = " *", color = Color(0xFFFB2C36), fontSize = 26.ssp())
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(16.sdp())) {
                // A chip counts as selected only when no custom reason is active, so typing custom
                // text visually clears the preset chip.
                reasons.forEach { reasonValue ->
                    val selected = !reason.customSelected && reason.selectedReason == reasonValue
                    FilterChip(
                        selected = selected,
                        onClick = {
                            reasonEdited = true
                            reason = reason.togglePreset(reasonValue)
                        },
                        label = { Text(text = reasonValue, fontSize = 24.ssp()) },
                        enabled = !loading,
                        shape = CircleShape,
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = Color(0xFFFFF5EE),
                            selectedLabelColor = Color(0xFFFF5C00),
                        ),
                        border = BorderStroke(1.sdp(), if (selected) Color(0xFFFF5C00) else Color(0xFFD1D5DC)),
                    )
                }
            }
            // Editing here counts as a user edit in the same way as tapping a chip, and the
            // selection state decides how custom text and preset interact.
            OrderDiscountCustomReasonField(
                value = reason.customReason,
                hint = stringResource(PosR.string.pos_please_enter_a_custom_reason),
                enabled = !loading,
                onValueChange = { nextReason ->
                    reasonEdited = true
                    reason = reason.updateCustomReason(nextReason)
                },
            )
            // Caller-supplied content is placed below the reason input and receives no loading
            // state from this dialog.
            extraContent()
        }
    }
}
