/*
 * Shows a yes/no confirmation for clearing goods: a titled dialog with a message and two
 * equal-width buttons, Cancel on the left and Confirm on the right. Back press, the dialog's own
 * dismiss callback and the Cancel button all call onDismiss, while only the Confirm button calls
 * onConfirm. The dialog keeps no visibility state, so the caller decides when to stop composing
 * it.
 */
package com.selvero.xyxpos.pos.goods

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

@Composable
internal fun GoodsManageClearConfirmDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Routes the system back gesture to onDismiss, so it behaves exactly like Cancel.
    BackHandler(onBack = onDismiss)
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            true,
            Color(0x66221D1F),
            true,
            maxWidthDp = 760f,
            background = DialogBackground.ColorBackground(Color.White)
        )
    ) {
        // The title bar's close button is hidden, so the action row and back press are the visible
        // ways out.
        CoreDialogScaffold(
            title = title,
            onClose = onDismiss,
            showCloseButton = false,
            actions = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.sdp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Passing enabled = false here only gives Cancel the grey style; it still
                    // calls onDismiss when tapped.
                    ClearActionButton(
                        text = stringResource(id = R.string.core_common_cancel),
                        enabled = false,
                        modifier = Modifier.weight(1f),
                        onClick = onDismiss
                    )
                    // Both buttons take weight 1f, so they split the row width left after the
                    // 16.sdp gap evenly. Confirm does not dismiss the dialog by itself.
                    ClearActionButton(
                        text = stringResource(id = R.string.core_common_confirm),
                        enabled = true,
                        modifier = Modifier.weight(1f),
                        onClick = onConfirm
                    )
                }
            }
        ) {
            Text(
                text = message,
                fontSize = 20.ssp,
                color = Color(0xFF333333)
            )
        }
    }
}

// enabled only selects the highlighted style; the button stays clickable either way
@Composable
private fun ClearActionButton(
    text: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Clickable comes before padding in the chain, so the whole pill, padding included, takes
    // taps. heightIn sets only a minimum, so the pill grows past 72.sdp if the text wraps.
    Box(
        modifier = modifier
            .heightIn(min = 72.sdp)
            .background(
                color = if (enabled) Color(0xFFFF5C00) else Color(0xFFEDEDED),
                shape = CircleShape
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.sdp, vertical = 12.sdp),
        contentAlignment = Alignment.Center
    ) {
        CoreActionButtonText(
            text = text,
            fontSize = 24.ssp,
            color = if (enabled) Color.White else Color(0xFF333333)
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun GoodsManageClearConfirmPreview() {
    // The preview renders only an empty theme, with no dialog inside.
    OrderSystemTheme {
    }
}
