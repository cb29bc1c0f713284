/*
 * Holds one shared preview lambda that renders DeviceAssignmentPeerCard with a sample peer.
 */
package com.selvero.xyxpos.ordersystem.device

import androidx.compose.runtime.Composable

/** Composable singletons for [DeviceAssignmentPeerCard]. */
object `ComposableSingletonsDeviceAssignmentPeerCardKt` {
	/**
	 * first() throws NoSuchElementException if the sample peerItems list is empty.
	 */
	internal val deviceAssignmentPeerCardPreview: @Composable () -> Unit = {
		DeviceAssignmentPeerCard(
			DeviceAssignmentPreviewData.screenUiState.peerItems.first(), true,
			{},
		)
	}
}
