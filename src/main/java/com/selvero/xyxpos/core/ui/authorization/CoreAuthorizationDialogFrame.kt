/*
 * Wraps authorization dialog content in a BaseDialog with a white background, 16dp padding and a
 * fixed ARGB colour setting, sized from the caller's width and minimum height. Outside inspection
 * mode the frame sits inside an AutoSizeDialog window, and the same dismiss callback is handed to
 * both AutoSizeDialog and BaseDialog.
 */
package com.selvero.xyxpos.core.ui.authorization

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.DialogBackground

@Composable
internal fun CoreAuthorizationDialogFrame(
    onDismiss: () -> Unit,
    widthDp: Float,
    heightDp: Float,
    content: @Composable () -> Unit,
) {
    // Built once as a lambda so the preview and dialog-window branches render an identical
    // BaseDialog configuration.
    val dialogContent = @Composable {
        // heightDp is passed as a minimum height, while widthDp is passed as the width.
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                true,
                Color(0xB3121119),
                false,
                widthDp = widthDp,
                minHeightDp = heightDp,
                contentPaddingDp = 16f,
                background = DialogBackground.ColorBackground(Color.White),
            ),
            content = content,
        )
    }

    // In inspection mode the content is rendered inline instead of inside a dialog window.
    if (LocalInspectionMode.current) {
        dialogContent()
    } else {
        AutoSizeDialog(onDismiss = onDismiss) {
            dialogContent()
        }
    }
}
