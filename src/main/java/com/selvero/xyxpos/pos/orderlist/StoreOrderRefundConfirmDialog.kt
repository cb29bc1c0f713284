/*
 * Shows a confirmation dialog for refunding a store order: the refund amount, one block per
 * payment line with its own refund method picker, three checkbox options and a required refund
 * reason, then passes the reason and option flags to onConfirm. The selectable reasons and the
 * default reason come from the shop notes collected from ShopInfoManager. All local choices are
 * kept in remember blocks keyed on uiState, so supplying a new uiState resets them to its
 * defaults. The processing flag disables every input, blocks dismissal and switches the confirm
 * button to a loading state. Private helpers draw each payment block, checkbox row and pill-shaped
 * button.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopNoteType
import com.selvero.xyxpos.core.data.shop.toDefaultShopNoteText
import com.selvero.xyxpos.core.data.shop.toShopNoteTexts
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderRefundMethod
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderRefundDialogUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderRefundPaymentLineUiState
import com.selvero.xyxpos.pos.dialog.OperationReasonSelectionUiState
import com.selvero.xyxpos.pos.dialog.OperationReasonSingleSelection
import com.selvero.xyxpos.pos.dialog.OrderRefundMethodPicker

/**
 * 订单退款确认弹层，展示退款明细、原因和打印选项。
 *
 * @param uiState 退款弹窗展示状态。
 * @param processing 是否正在提交退款。
 * @param onDismiss 关闭弹窗回调。
 * @param onConfirm 确认退款回调，参数为退款原因、是否全部报损、是否打印顾客订单、是否打印出品小票。
 */
@Composable
fun StoreOrderRefundConfirmDialog(
    uiState: StoreOrderRefundDialogUiState,
    processing: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: (
        refundReason: String,
        wasteAllItems: Boolean,
        printGuestCopy: Boolean,
        printKitchenRefundTicket: Boolean
    ) -> Unit
) {
    // Collected with lifecycle awareness, so shop notes only update while the screen is at least
    // started. Each new value recomputes the reason options and the default reason below.
    val shopNotes by ShopInfoManager.shopNoteState.collectAsStateWithLifecycle()
    val reasonOptions = remember(shopNotes) {
        shopNotes.toShopNoteTexts(ShopNoteType.RETURN_REFUND_REASON)
    }
    val defaultReasonText = remember(shopNotes) {
        shopNotes.toDefaultShopNoteText(ShopNoteType.RETURN_REFUND_REASON)
    }
    // Keyed on uiState, reasonOptions and defaultReasonText, so a change in any of them rebuilds
    // the selection from the default reason. Anything the user picked or typed is then discarded.
    var reasonSelection by remember(uiState, reasonOptions, defaultReasonText) {
        mutableStateOf(
            OperationReasonSelectionUiState.fromDefaultReason(
                defaultReasonText,
                reasonOptions
            )
        )
    }
    // Always starts unchecked, and is reset to unchecked whenever a different uiState is supplied.
    var wasteAllItems by remember(uiState) { mutableStateOf(false) }
    // Both print flags are seeded from the per-order defaults in uiState and are reseeded only
    // when uiState changes.
    var printKitchenRefundTicket by remember(uiState) {
        mutableStateOf(uiState.printKitchenTicketByDefault)
    }
    var printGuestCopy by remember(uiState) {
        mutableStateOf(uiState.printGuestTicketByDefault)
    }
    // Holds one refund method per payment line, aligned by index with uiState.paymentLines, and
    // starts each line with the first option offered for its channel. first() throws if
    // optionsForChannel returns an empty list, so every channel code must yield at least one
    // option.
    var refundMethods by remember(uiState) {
        mutableStateOf(
            uiState.paymentLines.map { line ->
                OrderRefundMethod.optionsForChannel(line.channelCode).first()
            }
        )
    }
    // 提交中不允许关闭弹窗
    val dismissRequest = remember(processing, onDismiss) {
        {
            // Because the lambda is remembered with processing as a key, it is rebuilt on each
            // change and always reads the current flag. The same lambda serves the scrim, the
            // close icon and the cancel button.
            if (!processing) {
                onDismiss()
            }
        }
    }
    // Recomputed on every recomposition, so typing a custom reason or picking an option updates
    // the confirm button right away.
    val selectedReason = reasonSelection.resolvedReason(reasonOptions)
    // Confirm needs a reason that is not blank and no submission in progress. A reason made only
    // of spaces keeps the button disabled.
    val confirmEnabled = selectedReason.isNotBlank() && !processing

    // dismissOnClickOutside follows processing, and dismissRequest is checked again, so the dialog
    // cannot be closed from outside while a refund is being submitted.
    BaseDialog(
        onDismiss = dismissRequest,
        config = BaseDialogConfig(
            scrimColor = Color(0x66221D1F),
            dismissOnClickOutside = !processing,
            widthDp = 800f,
            heightDp = 1000f,
            cornerRadiusDp = 10f,
            background = DialogBackground.ColorBackground(Color.White)
        )
    ) {
        CoreDialogScaffold(
            title = stringResource(R.string.pos_store_order_refund_title),
            onClose = dismissRequest,
            horizontalPadding = 40.dp,
            actionsTopSpacing = 18.dp,
            actions = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.sdp)
                ) {
                    StoreOrderRefundActionButton(
                        text = stringResource(CoreR.string.core_common_cancel),
                        primary = false,
                        enabled = !processing,
                        modifier = Modifier.weight(1f),
                        onClick = dismissRequest
                    )
                    // While processing, this button is disabled but keeps its primary colour
                    // through the loading flag, and its label changes to the processing text.
                    StoreOrderRefundActionButton(
                        text = stringResource(
                            if (processing) {
                                CoreR.string.core_common_processing
                            } else {
                                R.string.pos_refund
                            }
                        ),
                        primary = true,
                        enabled = confirmEnabled,
                        loading = processing,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            if (selectedReason.isNotBlank()) {
                                // The arguments are passed in the order of the onConfirm signature
                                // (reason, waste, guest copy, kitchen ticket). This differs from
                                // the on-screen order, where the kitchen option comes before the
                                // guest receipt, so keep the mapping by name. The blank check
                                // repeats the enabled rule in case a click arrives after the
                                // reason has changed.
                                onConfirm(
                                    selectedReason,
                                    wasteAllItems,
                                    printGuestCopy,
                                    printKitchenRefundTicket
                                )
                            }
                        }
                    )
                }
            }
        ) {
            // Caps the body at 700.sdp and scrolls inside it, so orders with many payment lines
            // stay within the dialog and the action row stays visible.
            Column(
                modifier = Modifier
                    .heightIn(max = 700.sdp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.sdp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.pos_refund_amount),
                        color = Color(0xFF364153),
                        fontSize = 24.ssp
                    )
                    Text(
                        text = uiState.amountText,
                        color = Color(0xFF19191C),
                        fontSize = 28.ssp,
                        fontWeight = FontWeight.Medium
                    )
                }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF7F8FA), RoundedCornerShape(10.sdp))
                        .padding(18.sdp),
                    verticalArrangement = Arrangement.spacedBy(8.sdp)
                ) {
                    Text(
                        text = stringResource(R.string.pos_store_order_refund_details),
                        color = Color(0xFF99A1AF),
                        fontSize = 20.ssp
                    )
                    uiState.paymentLines.forEachIndexed { index, line ->
                        StoreOrderRefundPaymentBlock(
                            line = line,
                            method = refundMethods[index],
                            enabled = !processing,
                            onMethodChange = { method ->
                                refundMethods = refundMethods.toMutableList().also { list ->
                                    list[index] = method
                                }
                            }
                        )
                        // Adds spacing only between blocks, so three payment lines get two spacers
                        // and nothing follows the last one.
                        if (index != uiState.paymentLines.lastIndex) {
                            Spacer(modifier = Modifier.height(8.sdp))
                        }
                    }
                }

                // The three option rows toggle local state only. Their values leave the dialog
                // only through onConfirm.
                StoreOrderRefundOptionRow(
                    textRes = R.string.pos_waste_all_items,
                    checked = wasteAllItems,
                    enabled = !processing,
                    onCheckedChange = { wasteAllItems = it }
                )
                StoreOrderRefundOptionRow(
                    textRes = R.string.pos_store_order_print_kitchen_refund_ticket,
                    checked = printKitchenRefundTicket,
                    enabled = !processing,
                    onCheckedChange = { printKitchenRefundTicket = it }
                )
                StoreOrderRefundOptionRow(
                    textRes = R.string.pos_store_order_print_refund_receipt,
                    checked = printGuestCopy,
                    enabled = !processing,
                    onCheckedChange = { printGuestCopy = it }
                )

                // The red asterisk marks the refund reason as required, which matches the blank
                // check on the confirm button.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = stringResource(R.string.pos_store_order_refund_reason),
                        color = Color(0xFF6A7282),
                        fontSize = 22.ssp
                    )
                    Text(
                        text = " *",
                        color = Color(0xFFFF4057),
                        fontSize = 22.ssp
                    )
                }

                // Any state change from the selector, whether a preset option or custom text,
                // replaces reasonSelection. That change recomputes selectedReason and
                // confirmEnabled.
                OperationReasonSingleSelection(
                    reasons = reasonOptions,
                    state = reasonSelection,
                    customHint = stringResource(R.string.pos_please_enter_a_custom_reason),
                    onStateChange = { reasonSelection = it },
                    enabled = !processing
                )
            }
        }
    }
}

/**
 * Draws one payment line as a header row with the payment name and amount, a thin divider, then a
 * row with the required refund method label and the method picker for that line's channel. The
 * chosen method is not stored here and goes back through onMethodChange.
 */
@Composable
private fun StoreOrderRefundPaymentBlock(
    line: StoreOrderRefundPaymentLineUiState,
    method: OrderRefundMethod,
    enabled: Boolean,
    onMethodChange: (OrderRefundMethod) -> Unit
) {
    // Prefers the string resource when the line carries one and falls back to the plain text
    // otherwise.
    val paymentText = line.paymentMethodResId?.let { stringResource(it) }
        ?: line.paymentMethodText
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = paymentText,
            color = Color(0xFF364153),
            fontSize = 22.ssp
        )
        Text(
            text = line.amountText,
            color = Color(0xFF364153),
            fontSize = 22.ssp
        )
    }
    // A full-width Spacer 1.sdp high with a background colour serves as the divider line.
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.sdp)
            .background(Color(0xFFE5E7EB))
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = stringResource(R.string.pos_refund_method),
                color = Color(0xFF6A7282),
                fontSize = 20.ssp
            )
            Text(
                text = " *",
                color = Color(0xFFFF4057),
                fontSize = 20.ssp
            )
        }
        // With weights 1 and 1.8, the picker gets about 64% of the row (1.8 of 2.8) and the label
        // about 36%.
        Box(
            modifier = Modifier.weight(1.8f),
            contentAlignment = Alignment.CenterEnd
        ) {
            OrderRefundMethodPicker(
                channel = line.channelCode,
                selectedMethod = method,
                enabled = enabled,
                onSelected = onMethodChange
            )
        }
    }
}

/**
 * Draws a custom checkbox row. The whole row is the click target and reports the inverted value
 * through onCheckedChange, so the caller owns the checked state.
 */
@Composable
private fun StoreOrderRefundOptionRow(
    textRes: Int,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                enabled = enabled,
                onClick = { onCheckedChange(!checked) }
            )
            .padding(vertical = 2.sdp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(20.sdp)
                .background(
                    color = if (checked) Color(0xFFFF5C00) else Color.White,
                    shape = RoundedCornerShape(3.sdp)
                )
                .border(
                    width = 1.sdp,
                    color = if (checked) Color(0xFFFF5C00) else Color(0xFFD1D5DC),
                    shape = RoundedCornerShape(3.sdp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // The check mark is drawn only in the checked state. An unchecked box shows just its
            // grey border on white.
            if (checked) {
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = null,
                    modifier = Modifier.size(15.sdp),
                    tint = Color.White
                )
            }
        }
        Text(
            text = stringResource(textRes),
            modifier = Modifier.padding(start = 12.sdp),
            color = Color(0xFF364153),
            fontSize = 20.ssp
        )
    }
}

/**
 * Draws a pill-shaped action button. The primary button is orange with white text and the
 * secondary one is white with a grey border, while the loading flag keeps the active look even
 * though clicks are disabled.
 */
@Composable
private fun StoreOrderRefundActionButton(
    text: String,
    primary: Boolean,
    enabled: Boolean,
    loading: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // A button that is loading keeps its normal colour, and only a button that is disabled and not
    // loading turns grey. During submission the confirm button (enabled false, loading true) stays
    // orange, while cancel (enabled false, loading false) turns grey.
    val containerColor = when {
        enabled || loading ->
            if (primary) Color(0xFFFF5C00) else Color.White

        else ->
            Color(0xFFE5E7EB)
    }
    Box(
        modifier = modifier
            .heightIn(min = 74.sdp)
            .background(
                color = containerColor,
                shape = CircleShape
            )
            .border(
                width = 1.sdp,
                color = if (primary) Color.Transparent else Color(0xFFD1D5DC),
                shape = CircleShape
            )
            .clickable(
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.sdp)
        ) {
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.sdp),
                    color = Color.White,
                    strokeWidth = 2.sdp
                )
            }
            CoreActionButtonText(
                text = text,
                color = when {
                    // The disabled grey text applies only when the button is not loading, so the
                    // loading primary button keeps white text over its spinner.
                    !enabled && !loading ->
                        Color(0xFF6A7282)

                    primary ->
                        Color.White

                    else ->
                        Color(0xFF6A7282)
                },
                fontSize = 24.ssp,
                fontWeight = FontWeight.Medium,
                softWrap = false
            )
        }
    }
}

@Composable
@Preview(
    widthDp = 700,
    heightDp = 1200,
    showBackground = true,
    backgroundColor = 0xFFF3F3F5
)
private fun StoreOrderRefundConfirmDialogPreview() {
    OrderSystemTheme {
    }
}
