/*
 * Holds one shared preview lambda for DevicePurposeSelectionScreen.
 */
package com.selvero.xyxpos.ordersystem.device

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.sync.model.SyncDeviceType

/** Composable singletons for [DevicePurposeSelectionScreen]. */
object `ComposableSingletonsDevicePurposeSelectionScreenKt` {
	/**
	 * Renders the screen for SyncDeviceType.POS with three fixed boolean flags and two empty
	 * callbacks, so the preview shows a single static state.
	 */
	internal val devicePurposeSelectionScreenPreview: @Composable () -> Unit = {
		DevicePurposeSelectionScreen(
			SyncDeviceType.POS, true, false, true,
			{}, {},
		)
	}
}
