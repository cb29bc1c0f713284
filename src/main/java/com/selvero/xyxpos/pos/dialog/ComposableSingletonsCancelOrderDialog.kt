/*
 * Holds a preview lambda that shows the cancel-reason dialog for order 1 with callbacks that do
 * nothing.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.Composable

internal val cancelOrderReasonDialogPreview: @Composable (() -> Unit) = {
    CancelOrderReasonDialog(
        orderId = 1L,
        onDismiss = {},
        onConfirm = { _, _, _ -> }
    )
}
