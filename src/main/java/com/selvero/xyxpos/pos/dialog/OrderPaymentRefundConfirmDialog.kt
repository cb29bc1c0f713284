/*
 * Shows a modal dialog that confirms a refund of an order payment. It displays the refund method's
 * title next to the amount, an optional message above them, and two pill buttons: Cancel and a
 * confirm button labelled according to the method. The caller owns the state through isLoading and
 * the two callbacks. While isLoading is true, both buttons are disabled, and the dismiss lambda
 * handed to BaseDialog, the scaffold and Cancel drops every call. RefundConfirmButton draws each
 * pill. The preview renders the ORIGINAL method with no message and not loading.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderRefundMethod
import com.selvero.xyxpos.core.R as CoreR

@Composable
fun OrderPaymentRefundConfirmDialog(
    refundMethod: OrderRefundMethod,
    amountText: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    message: String? = null,
    isLoading: Boolean = false
) {
    // Dismissal is ignored while the refund is in progress.
    val dismiss = remember(isLoading, onDismiss) {
        { if (!isLoading) onDismiss() }
    }
    // As an expression this when must be exhaustive, so a new OrderRefundMethod case needs its own
    // label here before the file compiles. CASH and OTHER_OFFLINE get their own completed labels,
    // while ORIGINAL reuses the plain refund label.
    val confirmText = when (refundMethod) {
        OrderRefundMethod.CASH -> stringResource(id = R.string.pos_refund_cash_completed)
        OrderRefundMethod.OTHER_OFFLINE -> stringResource(id = R.string.pos_refund_offline_completed)
        OrderRefundMethod.ORIGINAL -> stringResource(id = R.string.pos_refund)
    }
    // The scrim colour has alpha 0x66, so it is a translucent dark overlay. The card is capped at
    // 660 dp wide, with 10 dp corners and a white background without a border.
    BaseDialog(
        onDismiss = dismiss,
        config = BaseDialogConfig(
            true,
            Color(0x66221D1F),
            true,
            maxWidthDp = 660f,
            cornerRadiusDp = 10f,
            background = DialogBackground.ColorBackground(color = Color.White, border = null),
        )
    ) {
        // The close button is hidden, but onClose still gets the guarded dismiss, so any close the
        // scaffold triggers is also ignored while loading.
        CoreDialogScaffold(
            title = stringResource(id = CoreR.string.print_refund),
            onClose = dismiss,
            showCloseButton = false,
            titleFontSize = 32f,
            actions = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.sdp()),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both buttons take weight 1f, so they split the row width equally after the
                    // 16 sdp gap.
                    RefundConfirmButton(
                        text = stringResource(id = CoreR.string.core_common_cancel),
                        backgroundColor = Color.White,
                        textColor = Color(0xFF364153),
                        borderColor = Color(0xFFD1D5DC),
                        modifier = Modifier.weight(1f),
                        enabled = !isLoading,
                        onClick = dismiss
                    )
                    // Confirm calls onConfirm directly, not through the dismiss guard. It stops
                    // responding while loading only because enabled turns false.
                    RefundConfirmButton(
                        text = confirmText,
                        backgroundColor = Color(0xFFFF5C00),
                        textColor = Color.White,
                        borderColor = Color.Transparent,
                        modifier = Modifier.weight(1f),
                        enabled = !isLoading,
                        onClick = onConfirm
                    )
                }
            }
        ) {
            // A null or blank message adds no text and reserves no space. The isNullOrBlank check
            // also smart-casts message to a non-null String for the call below.
            if (!message.isNullOrBlank()) {
                CoreAutoSizeText(
                    text = message,
                    color = Color(0xFF6A7282),
                    maxFontSize = 24.ssp(),
                    minFontSize = 18.sspAtLeast(8f),
                    maxLines = 2
                )
            }
            // Row measures unweighted children first, so the amount gets its full width and the
            // title takes what remains. On a narrow dialog the title shrinks, then ellipsizes,
            // while the amount stays whole. fill = false lets a short title keep its own width, so
            // the pair stays centred.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.sdp()),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title text comes from the method's own string resource, not from
                // confirmText.
                CoreAutoSizeText(
                    text = stringResource(id = refundMethod.titleResId),
                    modifier = Modifier.weight(1f, fill = false),
                    color = Color(0xFF1E2939),
                    maxFontSize = 32.ssp(),
                    minFontSize = 18.sspAtLeast(8f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
                // The 8 sdp spacer always separates the title from the amount, even when the title
                // is ellipsized.
                Spacer(modifier = Modifier.width(8.sdp()))
                // Non-breaking spaces keep the amount on a single line.
                CoreAutoSizeText(
                    text = amountText.replace(' ', '\u00A0'),
                    color = Color(0xFF1E2939),
                    maxFontSize = 32.ssp(),
                    minFontSize = 18.sspAtLeast(8f),
                    maxLines = 1,
                    overflow = TextOverflow.Clip,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * Draws a pill-shaped button whose look comes entirely from the caller's colours.
 */
@Composable
private fun RefundConfirmButton(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    borderColor: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // Background and border share CircleShape, so the 1 sdp outline follows the pill ends. When
    // enabled is false, clicks are blocked but the colours stay the same, so a disabled button
    // looks unchanged.
    Box(
        modifier = modifier
            .heightIn(min = 76.sdpAtLeast(48f))
            .background(backgroundColor, CircleShape)
            .border(1.sdp(), borderColor, CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The padding sits inside the Box, so long labels keep 12 sdp of clearance from the
        // rounded ends.
        CoreActionButtonText(
            text = text,
            fontSize = 28.ssp(),
            color = textColor,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 12.sdp(), vertical = 10.sdp())
        )
    }
}

/**
 * Wraps the dialog in OrderSystemTheme so the preview renders with the app theme.
 */
@Preview(showBackground = true)
@Composable
private fun OrderPaymentRefundConfirmDialogPreview() {
    OrderSystemTheme {
        OrderPaymentRefundConfirmDialog(
            refundMethod = OrderRefundMethod.ORIGINAL,
            amountText = "1,350.00",
            onDismiss = {},
            onConfirm = {}
        )
    }
}
