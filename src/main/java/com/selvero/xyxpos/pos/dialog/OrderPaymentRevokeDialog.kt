/*
 * Shows a modal dialog for refunding a single order payment. It displays the payment name and
 * amount, lets the operator pick a refund method from the options offered for the payment channel,
 * and requires a cancel reason before Continue is enabled. OrderPaymentRevokeDialog holds the
 * local selection state and reads preset reasons from ShopInfoManager's shop-note flow. It passes
 * plain values down to the private row composables, which report toggles and picks back through
 * callbacks. Continue hands the effective method and resolved reason text to onContinue without
 * closing the dialog, so the caller decides when to dismiss it and drives isProcessing, which
 * disables the dialog's controls while true.
 */
package com.selvero.xyxpos.pos.dialog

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopNoteType
import com.selvero.xyxpos.core.data.shop.toDefaultShopNoteText
import com.selvero.xyxpos.core.data.shop.toShopNoteTexts
import com.selvero.xyxpos.core.ui.adapt.ComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.order.OrderPaymentRefundUiState
import com.selvero.xyxpos.pos.bean.order.OrderRefundMethod
import com.selvero.xyxpos.pos.R as PosR

/**
 * Entry point of the dialog. uiState seeds the preselected method and the channel options, and
 * reason pre-fills the reason field when it is not blank. isProcessing should stay true while the
 * caller's refund request is in flight, so the dialog can be neither dismissed nor submitted
 * again.
 */
@Composable
fun OrderPaymentRevokeDialog(
    uiState: OrderPaymentRefundUiState,
    onDismiss: () -> Unit,
    onContinue: (OrderRefundMethod, String) -> Unit,
    reason: String = "",
    isProcessing: Boolean = false,
) {
    // Keyed on uiState, so a different payment restarts from its own preselected method. While
    // uiState stays equal, the operator's pick survives recomposition.
    var selectedMethod by remember(uiState) { mutableStateOf(uiState.selectedMethod) }
    // Also keyed on uiState, so every new payment starts with the method menu closed.
    var methodExpanded by remember(uiState) { mutableStateOf(false) }
    // Shop notes come from a shared flow. Collecting with lifecycle pauses updates while the host
    // lifecycle is below STARTED.
    val shopNotes by ShopInfoManager.shopNoteState.collectAsStateWithLifecycle()
    // Preset reasons of the CANCEL_PAYMENT_REASON type, recomputed only when the shop notes value
    // changes.
    val cancelReasonTexts = remember(shopNotes) {
        shopNotes.toShopNoteTexts(ShopNoteType.CANCEL_PAYMENT_REASON)
    }
    val defaultReasonText = remember(shopNotes) {
        shopNotes.toDefaultShopNoteText(ShopNoteType.CANCEL_PAYMENT_REASON)
    }
    // Rebuilt whenever uiState, the preset list or the default text changes, which drops any
    // reason the operator had typed or picked. The reason parameter is not a key, so changing it
    // alone after first composition does not refresh the field.
    var reasonState by remember(uiState, cancelReasonTexts, defaultReasonText) {
        mutableStateOf(
            if (reason.isNotBlank()) {
                OperationReasonSelectionUiState.fromExistingReason(
                    reason,
                    cancelReasonTexts
                )
            } else {
                OperationReasonSelectionUiState.fromDefaultReason(
                    defaultReasonText,
                    cancelReasonTexts
                )
            }
        )
    }
    // The options depend only on the payment channel code and are computed once per uiState.
    val availableMethods = remember(uiState) {
        OrderRefundMethod.optionsForChannel(uiState.channelCode)
    }
    // If selectedMethod is not among availableMethods, the first option is shown and submitted
    // instead. For example, options [A, B] with selection C give A, while selection B gives B.
    val effectiveMethod = selectedMethod.takeIf { it in availableMethods } ?: availableMethods.first()
    // The text to submit is derived from the selection state and the current preset list on each
    // recomposition rather than stored separately.
    val reasonText = reasonState.resolvedReason(cancelReasonTexts)
    // Continue is blocked for an empty or whitespace-only reason and while processing. For
    // example, reasonText "  " gives false even when nothing is in flight.
    val canSubmit = reasonText.isNotBlank() && !isProcessing

    // Outside taps and back presses go through this guard, so they are ignored while processing.
    // The third config argument also receives !isProcessing. Width is capped at 800 dp, and height
    // at 1,120 dp in portrait or 771 dp otherwise.
    BaseDialog(
        onDismiss = { if (!isProcessing) onDismiss() },
        config = BaseDialogConfig(
            true,
            Color(0x66221D1F),
            !isProcessing,
            maxWidthDp = 800f,
            maxHeightDp = if (LocalComposeWindowMetrics.current.isPortrait) 1_120f else 771f,
            cornerRadiusDp = 10f,
            background = DialogBackground.ColorBackground(Color.White),
        ),
    ) {
        // The header close button is blocked through closeEnabled rather than through a wrapped
        // callback, so onDismiss is passed as is.
        CoreDialogScaffold(
            title = stringResource(R.string.print_refund),
            onClose = onDismiss,
            closeEnabled = !isProcessing,
            contentSpacing = 24.sdp,
            actions = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.sdp()),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Cancel calls onDismiss directly. Its disabled state while processing is the
                    // only thing that stops it from firing.
                    RefundActionButton(
                        text = stringResource(R.string.core_common_cancel),
                        enabled = !isProcessing,
                        backgroundColor = Color.White,
                        textColor = Color(0xFF364153),
                        borderColor = Color(0xFFD1D5DC),
                        modifier = Modifier.weight(1f),
                        onClick = onDismiss,
                    )
                    // The colours follow canSubmit so that a blocked Continue looks greyed out. On
                    // click it passes effectiveMethod, not the raw selectedMethod, together with
                    // the resolved reason.
                    RefundActionButton(
                        text = stringResource(R.string.core_common_continue),
                        enabled = canSubmit,
                        backgroundColor = if (canSubmit) Color(0xFFFF5C00) else Color(0xFFE2E8F0),
                        textColor = if (canSubmit) Color.White else Color(0xFF94A3B8),
                        borderColor = Color.Transparent,
                        modifier = Modifier.weight(1f),
                        onClick = { onContinue(effectiveMethod, reasonText) },
                    )
                }
            },
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.sdp()),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(PosR.string.pos_the_current_payment_method_will_be_refunded_and_the_refund),
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF6A7282),
                    fontSize = 26.ssp(),
                    textAlign = TextAlign.Start,
                    lineHeight = 39.ssp(),
                )
                // The notice appears whenever OTHER_OFFLINE is one of the channel's options,
                // whichever method is currently selected.
                if (OrderRefundMethod.OTHER_OFFLINE in availableMethods) {
                    Text(
                        text = stringResource(PosR.string.pos_this_payment_method_does_not_support_automatic_refund_online_please),
                        color = Color(0xFFFF5C00),
                        fontSize = 20.ssp(),
                    )
                }
            }

            // Read-only summary of the payment being refunded, taken straight from uiState.
            PaymentInfoRow(
                paymentName = uiState.paymentName,
                amountText = uiState.amountText,
            )

            // expanded is combined with !isProcessing, so the menu is forced closed while
            // processing but methodExpanded keeps its value. If it was true, the menu reappears
            // once processing ends. Picking an item stores it and closes the menu in the same
            // step.
            RefundMethodFieldRow(
                label = stringResource(PosR.string.pos_refund_method),
                selectedMethod = effectiveMethod,
                methods = availableMethods,
                enabled = !isProcessing,
                expanded = methodExpanded && !isProcessing,
                onExpandedChange = { methodExpanded = it },
                onSelect = {
                    selectedMethod = it
                    methodExpanded = false
                },
            )

            RefundFieldRow(
                label = stringResource(PosR.string.pos_select_reason),
                required = true,
            ) {
                // The selector holds no state of its own. It receives reasonState and reports
                // every change through onStateChange, which replaces the remembered state and so
                // recomputes reasonText and canSubmit.
                OperationReasonSingleSelection(
                    reasons = cancelReasonTexts,
                    state = reasonState,
                    customHint = stringResource(PosR.string.pos_please_enter_a_custom_reason_2),
                    onStateChange = { reasonState = it },
                    enabled = !isProcessing,
                )
            }
        }
    }
}

/**
 * Lays out the payment name and amount on one row of fixed height. The amount keeps its natural
 * width, and the name takes what remains as a single ellipsized line, so a long name never pushes
 * the amount off the row.
 */
@Composable
private fun PaymentInfoRow(
    paymentName: String,
    amountText: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(65.sdpAtLeast(48f)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = paymentName,
            modifier = Modifier.weight(1f),
            color = Color(0xFF364153),
            fontSize = 26.ssp(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Keeps a gap so an ellipsized name never touches the amount.
        Spacer(modifier = Modifier.width(12.sdp()))
        Text(
            text = amountText,
            color = Color(0xFF0A0A0A),
            fontSize = 26.ssp(),
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Stateless dropdown row: the caller owns both the expanded flag and the selection, and this
 * composable only reports toggles and picks. Unlike RefundFieldRow, it always draws the red
 * asterisk.
 */
@Composable
private fun RefundMethodFieldRow(
    label: String,
    selectedMethod: OrderRefundMethod,
    methods: List<OrderRefundMethod>,
    enabled: Boolean,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onSelect: (OrderRefundMethod) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 39.sdpAtLeast(44f)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = Color(0xB3364153),
                fontSize = 26.ssp(),
            )
            Text(
                text = "*",
                color = Color(0xFFFB2C36),
                fontSize = 26.ssp(),
            )
        }
        // The value side takes weight 1.2 against the label's 1, so it gets 1.2 / 2.2, about 55%,
        // of the row. The Box holds both the trigger row and the DropdownMenu, so the menu anchors
        // to this value area.
        Box(
            modifier = Modifier.weight(1.2f),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minWidth = 155.sdp(), minHeight = 44.sdpAtLeast(44f))
                    .then(
                        // Only clickable when there is more than one method to choose from
                        if (methods.size > 1) {
                            Modifier.clickable(enabled = enabled) { onExpandedChange(!expanded) }
                        } else {
                            Modifier
                        }
                    ),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A non-filling weight lets a long method title take only the width it needs and
                // wrap inside the remaining space, leaving room for the spacer and the arrow.
                Text(
                    text = stringResource(selectedMethod.titleResId),
                    modifier = Modifier.weight(1f, fill = false),
                    color = Color(0xFF364153),
                    fontSize = 26.ssp(),
                    fontWeight = FontWeight.Medium,
                    lineHeight = 34.ssp(),
                )
                Spacer(modifier = Modifier.width(8.sdp()))
                // The arrow uses the same more-than-one-method condition as the clickable
                // modifier, so a single-option row shows plain text with no open affordance.
                if (methods.size > 1) {
                    Icon(
                        imageVector = if (expanded) Icons.Outlined.KeyboardArrowUp
                        else Icons.Outlined.KeyboardArrowDown,
                        contentDescription = label,
                        modifier = Modifier.size(16.sdpAtLeast(16f)),
                        tint = Color(0xFF6A7282),
                    )
                }
            }
            // The menu is 480 sdp wide, independent of the trigger's width. A dismiss request only
            // reports false, so the menu closes when the caller updates its state.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { onExpandedChange(false) },
                modifier = Modifier.width(480.sdp()),
                shape = RoundedCornerShape(10.sdp()),
                containerColor = Color.White,
                tonalElevation = 0.sdp(),
                border = androidx.compose.foundation.BorderStroke(1.sdp(), Color(0xFFE5E7EB))
            ) {
                // Adds one item per option in list order. The current method is found by equality
                // and marked with a check icon.
                methods.forEach { method ->
                    val selected = method == selectedMethod
                    DropdownMenuItem(
                        text = {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = stringResource(method.titleResId),
                                    modifier = Modifier.weight(1f),
                                    color = Color(0xFF1E2939),
                                    fontSize = 20.ssp(),
                                    lineHeight = 26.ssp(),
                                    maxLines = 3,
                                )
                                if (selected) {
                                    Icon(
                                        imageVector = Icons.Outlined.Check,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.sdpAtLeast(16f)),
                                        tint = Color(0xFFFF5C00),
                                    )
                                }
                            }
                        },
                        onClick = { onSelect(method) },
                        modifier = Modifier
                            .width(480.sdp())
                            .heightIn(min = 40.sdpAtLeast(44f)),
                    )
                }
            }
        }
    }
}

/**
 * Stacks a label, with a red asterisk only when required is true, 16 sdp above caller-supplied
 * content.
 */
@Composable
private fun RefundFieldRow(
    label: String,
    required: Boolean,
    content: @Composable () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.sdp()),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = Color(0xB3364153),
                fontSize = 26.ssp(),
            )
            if (required) {
                Text(
                    text = "*",
                    color = Color(0xFFFB2C36),
                    fontSize = 26.ssp(),
                )
            }
        }
        // The content is drawn as given, with no extra width or padding from this row.
        content()
    }
}

/**
 * Public pill-shaped button. Background and border both use CircleShape, so the ends stay fully
 * rounded at any height. The caller supplies every colour, so enabled only switches click handling
 * and never restyles the button by itself.
 */
@Composable
fun RefundActionButton(
    text: String,
    enabled: Boolean,
    backgroundColor: Color,
    textColor: Color,
    borderColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .heightIn(min = 76.sdpAtLeast(48f))
            .background(backgroundColor, CircleShape)
            .border(1.sdp(), borderColor, CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The padding spaces the label from the pill's edge. The overall width comes from the
        // caller's modifier, for example weight(1f), which makes the two footer buttons equal.
        CoreActionButtonText(
            text = text,
            modifier = Modifier.padding(
                horizontal = 12.sdp(),
                vertical = 10.sdp()
            ),
            color = textColor,
            fontSize = 28.ssp(),
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Preview of an online channel with ORIGINAL preselected, in a 780 by 579 dp frame.
 */
@Preview(name = "在线支付-紧凑竖屏", showBackground = true, widthDp = 780, heightDp = 579)
@Composable
private fun OrderPaymentRevokeDialogOnlinePreview() {
    OrderSystemTheme {
        OrderPaymentRevokeDialog(
            uiState = OrderPaymentRefundUiState(
                paymentName = "支付宝支付",
                amountText = "￥120.00",
                channelCode = "ALIPAY",
                selectedMethod = OrderRefundMethod.ORIGINAL,
            ),
            onDismiss = {},
            onContinue = { _, _ -> },
        )
    }
}

/**
 * Preview of a cash channel with OTHER_OFFLINE preselected, in an 800 by 771 dp frame that matches
 * the dialog's width cap and its non-portrait height cap.
 */
@Preview(name = "现金支付-标准", showBackground = true, widthDp = 800, heightDp = 771)
@Composable
private fun OrderPaymentRevokeDialogOfflinePreview() {
    OrderSystemTheme {
        OrderPaymentRevokeDialog(
            uiState = OrderPaymentRefundUiState(
                paymentName = "现金",
                amountText = "￥88.00",
                channelCode = "CASH",
                selectedMethod = OrderRefundMethod.OTHER_OFFLINE,
            ),
            onDismiss = {},
            onContinue = { _, _ -> },
        )
    }
}

@Preview(name = "现金支付-短窗口", showBackground = true, widthDp = 1280, heightDp = 480)
@Composable
private fun OrderPaymentRevokeDialogShortWindowPreview() {
    // Supplies 1280 by 480 dp window metrics, so the sizing helpers and the isPortrait check read
    // this wide, short window instead of the default metrics. Unlike the other previews, it is not
    // wrapped in OrderSystemTheme.
    CompositionLocalProvider(
        LocalComposeWindowMetrics provides ComposeWindowMetrics(
            width = 1280.dp,
            height = 480.dp
        )
    ) {
        OrderPaymentRevokeDialog(
            uiState = OrderPaymentRefundUiState(
                paymentName = "现金",
                amountText = "￥88.00",
                channelCode = "CASH",
                selectedMethod = OrderRefundMethod.OTHER_OFFLINE,
            ),
            onDismiss = {},
            onContinue = { _, _ -> },
        )
    }
}
