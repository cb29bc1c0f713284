/*
 * Shows a blocking progress overlay for a self-pay step: a translucent full-screen scrim with a
 * centred white card holding a spinner above a message. The composable keeps no state, so the
 * caller decides when it appears and what text it shows. A preview renders it with a sample
 * message inside the app theme.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText

@Composable
fun SelfPayProcessingDialog(message: String) {
    // Fills the whole screen so the semi-transparent colour dims everything behind it, and the
    // content alignment keeps the card centred on any screen size.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66221D1F))
            .consumeDialogContentClicks(),
        contentAlignment = Alignment.Center
    ) {
        // The fixed width with wrapContentHeight means a longer message makes the card taller,
        // never wider.
        Surface(
            modifier = Modifier
                .width(300.sdp)
                .wrapContentHeight(),
            shape = RoundedCornerShape(21.sdp),
            color = Color.White,
            shadowElevation = 6.sdp
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 26.sdp, vertical = 30.sdp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(17.sdp)
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(39.sdp),
                    color = Color(0xFFFF5C00),
                    strokeWidth = 3.sdp
                )
                // The font range runs from 17 down to 11 ssp, with at most three lines, so a long
                // message can shrink rather than push past the fixed-width card.
                CoreAutoSizeText(
                    message,
                    color = Color(0xFF24140D),
                    maxFontSize = 17.ssp,
                    minFontSize = 11.ssp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 3
                )
            }
        }
    }
}

@MultiPreviews
@Composable
private fun SelfPayProcessingDialogPreview() {
    OrderSystemTheme(430f) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The full-size Box gives the overlay a screen-sized area to fill in the preview.
            SelfPayProcessingDialog(message = "正在生成聚合二维码...")
        }
    }
}
