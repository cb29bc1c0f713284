/*
 * Holds one shared preview lambda that renders MasterConnectionScreen with true as its first
 * argument and an empty callback.
 */
package com.selvero.xyxpos.ordersystem.device

import androidx.compose.runtime.Composable

/** Composable singletons for [MasterConnectionScreen]. */
object `ComposableSingletonsMasterConnectionScreenKt` {
	internal val masterConnectionScreenPreview: @Composable () -> Unit = {
		MasterConnectionScreen(
			true,
			{},
		)
	}
}
