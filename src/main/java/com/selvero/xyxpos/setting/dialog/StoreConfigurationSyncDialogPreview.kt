/*
 * Preview of the store configuration sync dialog, built from a default UI state and no-op
 * callbacks.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

/**
 * 工作台设备同步配置确认弹窗预览。
 */
@Preview(showBackground = true)
@Composable
private fun StoreConfigurationSyncDialogPreview() {
    // The app theme wraps the dialog so the preview matches real styling.
    OrderSystemTheme {
        StoreConfigurationSyncDialog(
            state = com.selvero.xyxpos.setting.bean.StoreConfigurationSyncUiState(),
            onDismiss = {},
            onRetry = {},
        )
    }
}
