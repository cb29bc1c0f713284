/*
 * Holds the button labels and a preview for DeviceAssignmentStatusCard as shared composable
 * lambdas. The labels take a RowScope receiver, which matches the content slot of a row-based
 * composable such as a Material Button.
 */
package com.selvero.xyxpos.ordersystem.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.ordersystem.R

/** Composable singletons for [DeviceAssignmentStatusCard]. */
object `ComposableSingletonsDeviceAssignmentStatusCardKt` {

	internal val scanDevicesLabel: @Composable RowScope.() -> Unit = {
		Text(
			text = stringResource(R.string.app_scan_devices)
		)
	}

	internal val setAsHostLabel: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.app_set_as_host))
	}

	/**
	 * Three empty callbacks follow the sample state, so the preview's actions do nothing.
	 */
	internal val deviceAssignmentStatusCardPreview: @Composable () -> Unit = {
		DeviceAssignmentStatusCard(
			DeviceAssignmentPreviewData.screenUiState, {}, {},
			{},
		)
	}
}
