/*
 * Shows a confirmation dialog about self-pay order scanning, with a centered message above two
 * equal-width pill buttons. The public composable hands a fixed white, 760-wide, rounded config to
 * BaseDialog, with back-press and outside-click dismissal enabled, and lays out the body and
 * actions through CoreDialogScaffold. Cancel and the scaffold's close action both route to
 * onDismiss, while only the confirm button calls onConfirm. A private helper draws each button,
 * and a preview renders the dialog in the app theme.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

/**
 * Keeps no state of its own and only reports taps, so hiding the dialog after either callback is
 * left to the caller.
 */
@Composable
fun CoreSelfPayOrderScanDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            dismissOnBackPress = true,
            scrimColor = Color(0x66221D1F),
            dismissOnClickOutside = true,
            widthDp = 760f,
            cornerRadiusDp = 18f,
            background = DialogBackground.ColorBackground(Color.White),
        ),
    ) {
        // The divider is turned off and the actions sit 28 dp below the message text.
        CoreDialogScaffold(
            title = stringResource(R.string.core_self_pay_order_scan_title),
            onClose = onDismiss,
            showDivider = false,
            actionsTopSpacing = 28.dp,
            actions = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.sdp()),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons take weight(1f), so after the 16 spacing each gets half of the
                    // row's width.
                    SelfPayOrderScanActionButton(
                        text = stringResource(R.string.core_common_cancel),
                        backgroundColor = Color(0xFFEDEDED),
                        textColor = Color(0xFF5B5F66),
                        modifier = Modifier.weight(1f),
                        onClick = onDismiss,
                    )
                    // Confirm only calls onConfirm; it does not also call onDismiss.
                    SelfPayOrderScanActionButton(
                        text = stringResource(R.string.core_common_confirm),
                        backgroundColor = Color(0xFFFF5C00),
                        textColor = Color.White,
                        modifier = Modifier.weight(1f),
                        onClick = onConfirm,
                    )
                }
            },
        ) {
            Text(
                text = stringResource(R.string.core_self_pay_order_scan_content),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * The caller's modifier is applied first, so the weight from the row sizes the box before the
 * minimum height and background are added.
 */
@Composable
private fun SelfPayOrderScanActionButton(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Background and clickable come before padding, so the pill fill and touch area cover the
    // whole box and the padding only insets the label.
    Box(
        modifier = modifier
            .heightIn(min = 72.sdp())
            .background(
                color = backgroundColor,
                shape = CircleShape
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 10.sdp(), vertical = 12.sdp()),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            color = textColor,
            fontSize = 24.ssp(),
        )
    }
}

@Preview(showBackground = true, widthDp = 720)
@Composable
private fun CoreSelfPayOrderScanDialogPreview() {
    OrderSystemTheme {
        // Empty lambdas mean button taps in the preview do nothing.
        CoreSelfPayOrderScanDialog(onDismiss = {}, onConfirm = {})
    }
}
