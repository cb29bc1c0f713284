/*
 * Holds shared composable lambdas for DeviceAssignmentScreen: a header, a loading placeholder and
 * an empty-state view for the discovered-devices list, plus a preview. The three list pieces take
 * a LazyItemScope receiver, so they are invoked as item content inside a lazy list. Each of the
 * three draws its text or spinner in white.
 */
package com.selvero.xyxpos.ordersystem.device

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.widght.CoreContentLoadingView
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.ordersystem.R

/** Composable singletons for [DeviceAssignmentScreen]. */
object `ComposableSingletonsDeviceAssignmentScreenKt` {

	/**
	 * Spans the full width so the bold 22.ssp() heading lines up with the list rows below it.
	 */
	internal val discoveredDevicesHeader: @Composable LazyItemScope.() -> Unit = {
		Text(
			text = stringResource(R.string.app_device_discovered),
			modifier = Modifier.fillMaxWidth(),
			color = Color.White,
			fontSize = 22.ssp(),
			fontWeight = FontWeight.Bold
		)
	}

	/**
	 * The Box gives the loading row the full width and a fixed 180.sdp() height, so the row keeps
	 * that size whatever the spinner's own size is.
	 */
	internal val discoveredDevicesLoading: @Composable LazyItemScope.() -> Unit = {
		Box(
			modifier = Modifier
				.fillMaxWidth()
				.height(180.sdp())
		) {
			CoreContentLoadingView(color = Color.White)
		}
	}

	/**
	 * minHeight 120.sdp() is passed to CoreEmptyView, and the subtitle is white at 0.82 alpha so
	 * it reads as weaker than the pure white title.
	 */
	internal val noDevicesFoundEmpty: @Composable LazyItemScope.() -> Unit = {
		CoreEmptyView(
			modifier = Modifier.fillMaxWidth(),
			title = stringResource(R.string.app_no_equipment_yet),
			subtitle = stringResource(R.string.app_no_other_devices_have_been_found_yet_activate_the_machine),
			minHeight = 120.sdp(),
			titleColor = Color.White,
			subtitleColor = Color.White.copy(alpha = 0.82f)
		)
	}

	/**
	 * Seven empty callbacks follow the sample state, so no action in the preview has any effect.
	 */
	internal val deviceAssignmentScreenPreview: @Composable () -> Unit = {
		DeviceAssignmentScreen(
			DeviceAssignmentPreviewData.screenUiState, {}, {},
			{}, {}, {}, {},
			{},
		)
	}
}
