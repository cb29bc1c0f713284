/*
 * Shows a modal progress dialog for ad file syncing, driven entirely by an AdFileSyncUiState. The
 * public entry wraps the private window content in a 460-wide content scope, and that content
 * builds a BaseDialog holding a scaffold with the message, an optional progress bar and optional
 * progress text. The scaffold's close action and the BaseDialog both receive the same onDismiss
 * callback.
 */
package com.selvero.xyxpos.ad.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.ad.bean.AdFileSyncUiState
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.text.resolve

@Composable
fun AdFileSyncDialog(
    uiState: AdFileSyncUiState,
    onDismiss: () -> Unit
) {
    // The same 460 appears as widthDp in the BaseDialogConfig below, so a width change should
    // update both.
    CoreDialogContentScope(460f) {
        AdFileSyncDialogWindowContent(
            state = uiState,
            onDismiss = onDismiss
        )
    }
}

@Composable
private fun AdFileSyncDialogWindowContent(
    state: AdFileSyncUiState,
    onDismiss: () -> Unit
) {
    // A failed state turns only the message red; the progress text keeps its own fixed grey.
    val contentColor = if (state.failed) Color(0xFFC62828) else Color(0xFF374151)
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            dismissOnBackPress = true,
            widthDp = 460f,
            cornerRadiusDp = 18f,
            background = DialogBackground.ColorBackground(Color.White, null)
        )
    ) {
        CoreDialogScaffold(
            title = state.title.resolve(),
            onClose = onDismiss,
            showDivider = false,
            titleBottomSpacing = 12.sdp
        ) {
            Text(
                text = state.message.resolve(),
                color = contentColor,
                fontSize = ssp(20)
            )
            // The bar is drawn only when progressPercent is non-null, and the indicator reads the
            // value as a fraction, so 0.5 fills half the bar.
            state.progressPercent?.let { progressValue ->
                LinearProgressIndicator(
                    progress = { progressValue },
                    modifier = Modifier
                        .width(sdp(404))
                        .height(sdp(8))
                        .clip(RoundedCornerShape(sdp(4)))
                )
            }
            // A blank or whitespace-only resolved string hides this line entirely instead of
            // leaving an empty row.
            state.progressText.resolve().takeIf { it.isNotBlank() }?.let { progressText ->
                Text(
                    text = progressText,
                    color = Color(0xFF5B6472),
                    fontSize = ssp(16)
                )
            }
        }
    }
}
