/*
 * Keeps a preview lambda that shows SelfDeviceSwitchDialog checked, with a sample title and no-op
 * callbacks.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable

internal object ComposableSingletonsSelfDeviceSwitchDialog {
    internal val switchDialogPreview: @Composable () -> Unit = {
        SelfDeviceSwitchDialog(
            title = "熄屏唤醒",
            checked = true,
            onConfirm = {},
            onDismiss = {},
        )
    }
}
