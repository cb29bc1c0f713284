/*
 * Holds the action text and a preview for MasterSelectionPanel as shared composable lambdas. The
 * string comes from the corebase module's resources, not from this module's.
 */
package com.selvero.xyxpos.ordersystem.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.corebase.R

/** Composable singletons for [MasterSelectionPanel]. */
object `ComposableSingletonsMasterSelectionPanelKt` {

	/**
	 * The font size and the line height both go through sspAtLeast, with 24f and 32f passed for
	 * the 38 size and the 52 line height.
	 */
	internal val masterSelectActionText: @Composable RowScope.() -> Unit = {
		CoreActionButtonText(
			text = stringResource(R.string.core_master_select_action),
			fontSize = 38.sspAtLeast(24f),
			fontWeight = FontWeight.Medium,
			style = TextStyle(
				lineHeight = 52.sspAtLeast(32f)
			)
		)
	}

	/**
	 * Only an empty callback is passed, so acting on the panel in the preview does nothing.
	 */
	internal val masterSelectionPanelPreview: @Composable () -> Unit = {
		MasterSelectionPanel(
			{},
		)
	}
}
