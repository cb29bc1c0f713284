package com.selvero.xyxpos.ordersystem.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.ordersystem.R

/** Composable singletons for [DeviceAssignmentStatusCard]. */
object `ComposableSingletonsDeviceAssignmentStatusCardKt` {

	/**
	 * Button content runs in RowScope, so these labels are typed as RowScope lambdas.
	 */
	internal val `lambda$574557256`: @Composable RowScope.() -> Unit = {
		Text(
			text = stringResource(R.string.app_scan_devices)
		)
	}

	internal val `lambda$-825680513`: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.app_set_as_host))
	}

	/**
	 * Preview only: the three callbacks do nothing.
	 */
	internal val `lambda$108766519`: @Composable () -> Unit = {
		DeviceAssignmentStatusCard(
			DeviceAssignmentPreviewData.screenUiState, {}, {},
			{},
		)
	}
}
