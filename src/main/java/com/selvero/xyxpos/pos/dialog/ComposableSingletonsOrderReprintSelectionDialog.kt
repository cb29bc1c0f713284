/*
 * Holds a sample reprint selection dialog whose dismiss and confirm callbacks do nothing.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.Composable

/**
 * 补打小票类型选择弹窗 Composable 单例。
 */
@Suppress("FunctionName")
object ComposableSingletonsOrderReprintSelectionDialog {
    /**
     * The dialog takes no state, only these two callbacks.
     */
    internal val reprintSelectionDialogPreview: @Composable () -> Unit = {
        OrderReprintSelectionDialog(
            onDismiss = {},
            onConfirm = { _, _ -> }
        )
    }
}
