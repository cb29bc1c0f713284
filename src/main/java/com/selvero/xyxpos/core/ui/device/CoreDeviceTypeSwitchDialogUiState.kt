/*
 * Holds the switch dialog's chosen purpose, which is null until one is picked, and whether a
 * submit is in progress.
 */
package com.selvero.xyxpos.core.ui.device

data class CoreDeviceTypeSwitchDialogUiState(
    val selectedOption: CoreDevicePurposeOption? = null,
    val submitting: Boolean = false,
)
