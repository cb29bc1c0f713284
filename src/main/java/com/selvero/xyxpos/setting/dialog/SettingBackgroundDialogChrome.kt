/*
 * Builds the shared top bar and bottom button row for the background-setting dialogs. The header
 * places an icon tile, a centered title that takes the leftover width, and a close button, then
 * draws a divider under them. The action row puts a cancel button next to a primary confirm
 * button. Neither composable keeps state: clicks go straight to the caller's callbacks, and the
 * Boolean flags passed in decide whether each button is enabled.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.setting.R

/**
 * closeEnabled defaults to true, so callers only pass it when they need to lock the close button.
 */
@Composable
internal fun SettingBackgroundDialogHeader(
    title: String,
    onDismiss: () -> Unit,
    closeEnabled: Boolean = true
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.sdp(), vertical = 18.sdp()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.sdp())
    ) {
        // The outer 64-sized box holds a 52-sized tile centered inside it, which leaves 6 units of
        // margin on each side of the tile.
        Box(
            modifier = Modifier.size(64.sdpAtLeast(48f)),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .size(52.sdp())
                    .background(SettingBackgroundColors.AccentBackground, RoundedCornerShape(12.sdp())),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = R.drawable.background_image),
                    contentDescription = null,
                    modifier = Modifier.size(30.sdp())
                )
            }
        }
        // weight(1f) gives the title whatever width the icon box and close button leave over, so a
        // long title wraps instead of pushing the close button out of the row. TextAlign.Center
        // centers the text within that slot, not across the whole row.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = SettingBackgroundColors.Ink,
            fontSize = 32.ssp(),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        // The close button is sized in plain dp rather than sdp, unlike the rest of the header.
        CoreDialogCloseButton(
            onClick = onDismiss,
            enabled = closeEnabled,
            backgroundColor = Color.White,
            contentColor = SettingBackgroundColors.Secondary,
            size = 64.dp,
            iconSize = 32.dp
        )
    }
    // The divider is emitted after the Row into the caller's layout, so it only sits below the
    // header when that layout stacks its children vertically.
    HorizontalDivider(thickness = 1.sdp(), color = Color(0xFFE5E7EB))
}

/**
 * The modifier applies only to the Row, so the caller decides how much width the two weighted
 * buttons share.
 */
@Composable
internal fun SettingBackgroundDialogActions(
    primaryLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean,
    dismissEnabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Alignment.Top lines up the top edges of the buttons if they end up with different heights.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(16.sdp()),
        verticalAlignment = Alignment.Top
    ) {
        // The weights 152 and 180 split the row's width after the 16 spacing. For example, a
        // 348-wide row leaves 332, giving 152 to cancel and 180 to confirm.
        OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier
                    .weight(152f)
                    .heightIn(min = 64.sdpAtLeast(44f)),
                enabled = dismissEnabled,
                shape = RoundedCornerShape(999.sdp()),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = SettingBackgroundColors.Ink
                ),
                border = BorderStroke(2.sdp(), Color(0xFFE4E4E4)),
                contentPadding = CoreButtonDefaults.contentPadding(),
                content = {
                    CoreActionButtonText(
                        text = stringResource(id = R.string.setting_dialog_cancel),
                    )
                }
            )
        // The disabled colors are set explicitly, so when confirmEnabled is false the button shows
        // a grey fill and grey label.
        Button(
            onClick = onConfirm,
            modifier = Modifier
                .weight(180f)
                .heightIn(min = 64.sdpAtLeast(44f)),
            enabled = confirmEnabled,
            shape = RoundedCornerShape(999.sdp()),
            colors = ButtonDefaults.buttonColors(
                containerColor = SettingBackgroundColors.Accent,
                contentColor = Color.White,
                disabledContainerColor = Color(0xFFECEEF2),
                disabledContentColor = Color(0xFF9BA3AF)
            ),
            contentPadding = CoreButtonDefaults.contentPadding(),
            content = {
                CoreActionButtonText(
                    text = primaryLabel,
                    fontSize = 24.ssp(),
                    fontWeight = FontWeight.Medium
                )
            }
        )
    }
}
