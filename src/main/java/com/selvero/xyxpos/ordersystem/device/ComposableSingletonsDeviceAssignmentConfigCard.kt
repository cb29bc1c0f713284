/*
 * Holds fixed composable lambdas that give DeviceAssignmentConfigCard its field labels,
 * placeholder, a colored label and a preview. Each lambda is built once with the object and shared
 * by every caller. Each one reads its text from string resources when it is composed, so the words
 * follow the current locale.
 */
package com.selvero.xyxpos.ordersystem.device

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.ordersystem.R

/** Composable singletons for [DeviceAssignmentConfigCard]. */
object `ComposableSingletonsDeviceAssignmentConfigCardKt` {

	internal val deviceNameLabel: @Composable () -> Unit = {
		Text(text = stringResource(R.string.app_device_name))
	}

	internal val deviceNamePlaceholder: @Composable () -> Unit = {
		Text(
			text = stringResource(R.string.app_please_enter_device_name)
		)
	}

	/**
	 * The FlowRowScope receiver means this can be invoked only where a FlowRow content scope is
	 * available. The label color and the 16.ssp() size are fixed here rather than taken from a
	 * theme.
	 */
	internal val lanLabel: @Composable FlowRowScope.() -> Unit = {
		Text(
			text = stringResource(R.string.app_lan),
			modifier = Modifier,
			color = Color(0xFFB34B1E),
			fontSize = 16.ssp()
		)
	}

	internal val broadcastPortLabel: @Composable () -> Unit = {
		Text(
			text = stringResource(R.string.app_broadcast_port)
		)
	}

	/**
	 * Uses sample state from DeviceAssignmentPreviewData and three empty lambdas, so every
	 * callback in the preview does nothing.
	 */
	internal val deviceAssignmentConfigCardPreview: @Composable () -> Unit = {
		DeviceAssignmentConfigCard(
			DeviceAssignmentPreviewData.screenUiState, {}, {},
			{},
		)
	}
}
