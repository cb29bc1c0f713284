/*
 * Shows a confirmation dialog for clearing a table after settlement, with the loading flag and
 * both callbacks owned by the caller. While loading is true, each dismissal route does nothing:
 * taps outside the dialog, the close hook and the cancel button. Both buttons are also disabled
 * during loading, so the dialog stays open until the caller sets loading back to false or removes
 * it. The confirm button shows the title text and calls onConfirm directly. A private helper draws
 * each pill-shaped button, and a preview renders the idle state for table "A01".
 */
package com.selvero.xyxpos.pos.dialog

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R

/**
 * The title and message defaults are read from string resources during composition, and the
 * message inserts tableName into its format string, so a caller that passes its own message makes
 * tableName unused for text.
 */
@Composable
fun TableClearConfirmDialog(
    tableName: String,
    loading: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    title: String = stringResource(R.string.pos_clear_table),
    message: String = stringResource(
        R.string.pos_the_settlement_has_been_completed_are_you_sure_the_site_format,
        tableName
    ),
) {
    // Dismissal is ignored while the clear operation is in progress.
    val guardedDismiss = remember(loading, onDismiss) {
        {
            // Keying remember on loading makes a new lambda whenever the flag changes, so the
            // check reads the current value. Without the key, the lambda would keep the value from
            // the first composition.
            if (!loading) {
                onDismiss()
            }
        }
    }
    // dismissOnClickOutside follows !loading, which blocks outside taps at the dialog level.
    // guardedDismiss still covers any other route BaseDialog sends to onDismiss.
    BaseDialog(
        onDismiss = guardedDismiss,
        config = BaseDialogConfig(
            widthDp = 760f,
            cornerRadiusDp = 18f,
            scrimColor = Color(0x66221D1F),
            dismissOnClickOutside = !loading,
            background = DialogBackground.ColorBackground(Color.White),
        ),
    ) {
        // The close button is hidden, so onClose is wired but has no visible control; cancel is
        // the on-screen way out.
        CoreDialogScaffold(
            title = title,
            horizontalPadding = 28.dp,
            onClose = guardedDismiss,
            showCloseButton = false,
            actions = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.sdp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TableClearDialogButton(
                        text = stringResource(CoreR.string.core_common_cancel),
                        backgroundColor = Color(0xFFEDEDED),
                        contentColor = Color(0xFF5B5F66),
                        modifier = Modifier.weight(1f),
                        enabled = !loading,
                        onClick = guardedDismiss,
                    )
                    // While loading, the paler orange marks the button as disabled. onConfirm
                    // needs no guard because enabled = false on clickable already ignores taps.
                    TableClearDialogButton(
                        text = title,
                        backgroundColor = if (loading) Color(0xFFFFA370) else Color(0xFFFF5C00),
                        contentColor = Color.White,
                        modifier = Modifier.weight(1f),
                        enabled = !loading,
                        onClick = onConfirm,
                    )
                }
            },
        ) {
            Text(
                text = message,
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF5B5F66),
                fontSize = 24.ssp,
                textAlign = TextAlign.Center,
                lineHeight = 36.ssp,
            )
        }
    }
}

@Composable
private fun TableClearDialogButton(
    text: String,
    backgroundColor: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The modifier order matters. Background and clickable come before padding, so the pill colour
    // and the touch area cover the padded space as well, and the height is at least 72.sdp.
    Box(
        modifier = modifier
            .heightIn(min = 72.sdp)
            .background(backgroundColor, CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.sdp, vertical = 12.sdp),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            color = contentColor,
            fontSize = 24.ssp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Preview
@Composable
private fun TableClearConfirmDialogPreview() {
    // loading keeps its default of false here, so the preview shows both buttons enabled with the
    // brighter confirm colour.
    OrderSystemTheme {
        TableClearConfirmDialog(
            tableName = "A01",
            onDismiss = {},
            onConfirm = {},
        )
    }
}
