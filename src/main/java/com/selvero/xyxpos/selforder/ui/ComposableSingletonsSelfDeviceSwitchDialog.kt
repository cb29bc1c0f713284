package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable

internal object ComposableSingletonsSelfDeviceSwitchDialog {
    /**
     * Preview with the switch shown on; all callbacks do nothing.
     */
    internal val switchDialogPreview: @Composable () -> Unit = {
        SelfDeviceSwitchDialog(
            text = "熄屏唤醒",
            enabled = true,
            onCheckedChange = {},
            onDismiss = {},
        )
    }
}
