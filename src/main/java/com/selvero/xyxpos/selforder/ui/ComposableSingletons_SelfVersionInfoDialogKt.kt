/*
 * Renders the version info dialog with fixed sample device details for preview; every callback is
 * empty, so tapping check update, the serial number or dismiss does nothing.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable

import com.selvero.xyxpos.selforder.bean.SelfVersionInfoUiState

internal object ComposableSingletons_SelfVersionInfoDialogKt {
    internal val versionInfoDialogPreview: @Composable () -> Unit = {
        SelfVersionInfoDialog(
            uiState = SelfVersionInfoUiState(
                versionName = "1.0.0",
                deviceSn = "8f3a9b2c0011",
                deviceType = "自助点餐机",
                deviceModel = "Demo Kiosk T1",
                androidVersion = "Android 14 (API 34)",
            ),
            onCheckUpdate = {},
            onDeviceSnClick = {},
            onDismiss = {}
        )
    }
}
