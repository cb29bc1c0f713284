/*
 * Shows the activation flow's device purpose picker as a dimmed full-screen overlay around the
 * shared core dialog, with an optional connection status bar pinned on top. The caller owns all
 * state. It passes in the current SyncDeviceType and the open and busy flags, gets each tapped
 * option back through onSelect, and gets the final choice through onConfirm. Options are the core
 * list without the advertising purpose, and the current type is matched to them by backend code.
 */
package com.selvero.xyxpos.ordersystem.device

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeSelectionDialog
import com.selvero.xyxpos.core.ui.device.coreDevicePurposeOptions
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.ordersystem.activation.ActivationFlowStatusBar
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.toBackendDevicePurpose

/**
 * This top-level value is built once, and filterNot keeps the core order, so the dialog lists the
 * same options in the same order without the advertising entry.
 */
private val activationDevicePurposeOptions = coreDevicePurposeOptions.filterNot { option ->
    // 设备激活入口不提供广告展示目的。
    option.backendCode == BackendDeviceType.AD.value
}

/**
 * 设备激活流程的终端目的选择页面。
 */
@Composable
fun DevicePurposeSelectionScreen(
    selectedType: SyncDeviceType,
    isDialogOpen: Boolean,
    isBusy: Boolean,
    showStatusBar: Boolean = false,
    onSelect: (SyncDeviceType) -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    serverConnected: Boolean = false
) {
    val selectedCode = selectedType.toBackendDevicePurpose().value
    // This is null when the selected type's backend code is not offered here, for example a type
    // that maps to the advertising code.
    val selectedOption = activationDevicePurposeOptions.firstOrNull { it.backendCode == selectedCode }
    // Confirm needs all three conditions, so a type that matches no option leaves it disabled even
    // while the dialog is open and nothing is busy.
    val enableConfirm = isDialogOpen && !isBusy && selectedOption != null
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0x33000000)),
        contentAlignment = Alignment.Center
    ) {
        CoreDevicePurposeSelectionDialog(
            title = stringResource(R.string.device_purpose_title),
            selectedOption = selectedOption ?: activationDevicePurposeOptions.first(),
            confirmText = stringResource(R.string.device_purpose_confirm),
            confirmEnabled = enableConfirm,
            onSelect = { option ->
                option.backendCode.toSyncDeviceTypeOrNull()?.let(onSelect)
            },
            onConfirm = onConfirm,
            options = activationDevicePurposeOptions
        )
        // The status bar is declared after the dialog, so it draws above the dialog in the Box,
        // pinned top-center, and its wifi indicator reflects serverConnected.
        if (showStatusBar) {
            ActivationFlowStatusBar(
                wifiConnected = serverConnected,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(
                        start = 20.sdp(),
                        top = 16.sdp(),
                        end = 20.sdp()
                    )
            )
        }
    }
}

@Preview(showBackground = true, device = "spec:width=1920dp,height=784dp,dpi=160")
@Composable
private fun DevicePurposeSelectionScreenPreview() {
    OrderSystemTheme(1920f) {
        DevicePurposeSelectionScreen(
            selectedType = SyncDeviceType.POS,
            isDialogOpen = true,
            isBusy = false,
            onSelect = {},
            onConfirm = {}
        )
    }
}
