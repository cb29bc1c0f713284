/*
 * Shows a confirmation dialog for finishing a kitchen stage, reporting the user's choice only
 * through the two callbacks. A fixed-width white BaseDialog sits inside an AutoSizeDialog host,
 * and CoreDialogScaffold inside it lays out a title, a close control and a row of two pill
 * buttons. onDismiss is passed to the host, the dialog, the scaffold's close action and the cancel
 * button, while only the confirm button calls onConfirm. No visibility state is kept here, so the
 * caller must stop composing the dialog after either callback if it should close.
 */
package com.selvero.xyxpos.kds.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.kds.R
import com.selvero.xyxpos.kds.component.KdsDesignTokens

/**
 * Both spacings are plain numbers converted with sdp where they are used, so the gap under the
 * title is 32 and the gap above the buttons is 24 before that scaling.
 */
private const val KDS_STAGE_COMPLETION_BODY_TOP_PADDING_DP = 32f
private const val KDS_STAGE_COMPLETION_ACTION_TOP_PADDING_DP = 24f

@Composable
fun KdsStageCompletionConfirmDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AutoSizeDialog(
        onDismiss = onDismiss
    ) {
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                true,
                Color(0xB3121119),
                false,
                widthDp = 620f,
                cornerRadiusDp = 16f,
                background = DialogBackground.ColorBackground(
                    color = Color.White
                )
            )
        ) {
            // The title string comes from the kds module's resources, while the button labels come
            // from the core module's resources, so each module must define its own strings.
            CoreDialogScaffold(
                title = stringResource(R.string.kds_prep_completed),
                onClose = onDismiss,
                showDivider = false,
                horizontalPadding = 36.sdp,
                titleBottomSpacing = KDS_STAGE_COMPLETION_BODY_TOP_PADDING_DP.sdp,
                actionsTopSpacing = KDS_STAGE_COMPLETION_ACTION_TOP_PADDING_DP.sdp,
                bottomPadding = 36.sdp,
                actions = {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.sdp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Both buttons use weight(1f), so they split the row width equally after
                        // the 16.sdp gap. On a 500-unit row, each button would get 242 units.
                        StageCompletionDialogAction(
                            text = stringResource(com.selvero.xyxpos.core.R.string.core_common_cancel),
                            containerColor = Color(0xFFF3F4F6),
                            textColor = KdsDesignTokens.secondaryText,
                            modifier = Modifier.weight(1f),
                            onClick = onDismiss
                        )
                        StageCompletionDialogAction(
                            text = stringResource(com.selvero.xyxpos.core.R.string.core_common_confirm),
                            containerColor = KdsDesignTokens.selectedOrange,
                            textColor = Color.White,
                            modifier = Modifier.weight(1f),
                            onClick = onConfirm
                        )
                    }
                }
            ) {
            }
        }
    }
}

/**
 * Draws one rounded action button, sized by the modifier the caller passes in.
 */
@Composable
private fun StageCompletionDialogAction(
    text: String,
    containerColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // background is applied before padding, so the pill colour also fills the padded area, and
    // clickable comes before padding, so taps on the padding still count. heightIn keeps the
    // button at least 64.sdp tall even when the label is short.
    Box(
        modifier = modifier
            .heightIn(min = 64.sdp)
            .background(containerColor, shape = CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.sdp, vertical = 12.sdp),
        contentAlignment = Alignment.Center
    ) {
        CoreActionButtonText(
            text = text,
            color = textColor,
            fontSize = 24.ssp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Both previews render the same dialog, one with the zh locale and one with the en locale, so the
 * string resources can be checked in each language.
 */
@Preview(name = "中文静态", locale = "zh", showBackground = true)
@Preview(name = "英文静态", locale = "en", showBackground = true)
@Composable
private fun KdsStageCompletionConfirmDialogPreview() {
    OrderSystemTheme {
        KdsStageCompletionConfirmDialog(
            onConfirm = {},
            onDismiss = {}
        )
    }
}
