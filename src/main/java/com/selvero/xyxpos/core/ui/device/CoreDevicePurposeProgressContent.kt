/*
 * Draws a full-screen progress screen for a device type switch: the shared POS activity background
 * with a centered spinner and caption on top. The preview wraps it in the app theme and renders it
 * at several screen sizes.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewScreenSizes

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.base.ActivityBackground
import com.selvero.xyxpos.core.base.PosActivityBackground
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

@Composable
fun CoreDevicePurposeProgressContent() {
    // Fills all available space and applies consumeDialogContentClicks across it. Children are
    // stacked in declaration order, so the background is drawn beneath the column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .consumeDialogContentClicks(),
        contentAlignment = Alignment.Center,
    ) {
        ActivityBackground(spec = PosActivityBackground.spec)
        Column(
            modifier = Modifier.padding(32.sdpAtLeast(24f)),
            verticalArrangement = Arrangement.spacedBy(20.sdpAtLeast(16f)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // No progress value is passed, so the spinner is indeterminate and keeps spinning
            // while this content stays in composition.
            CircularProgressIndicator(
                modifier = Modifier.size(48.sdpAtLeast(40f)),
                color = Color(0xFFFF6600),
            )
            // The caption color is set to white directly instead of being taken from the theme.
            Text(
                text = stringResource(R.string.core_device_type_switching),
                color = Color.White,
                fontSize = 24.ssp,
            )
        }
    }
}

@PreviewScreenSizes
@Preview(name = "CoreDevicePurposeProgress", showBackground = true)
@Composable
private fun CoreDevicePurposeProgressPreview() {
    OrderSystemTheme {
        CoreDevicePurposeProgressContent()
    }
}
