/*
 * Draws the modal card shown while an order is being created: a tinted full-screen scrim, a
 * centred white rounded card, and a spinner beside a label. Layout sizes use sdp and the font size
 * uses ssp from the core adapt package. The composable has no parameters and no state, so the
 * caller decides when it appears and when it goes away. A private preview renders it under
 * OrderSystemTheme in both light and dark modes.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.PreviewLightDark

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

/**
 * 正在提交创单弹窗。
 */
@Composable
fun SelfOrderCreatingDialog() {
    // The full-screen box carries a 0x66 alpha ARGB colour, roughly 40% opacity, so the screen
    // behind stays faintly visible. Its modifier chain also applies consumeDialogContentClicks.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color(0x66221D1F))
                .consumeDialogContentClicks(),
        contentAlignment = Alignment.Center,
    ) {
        // The card is fixed at 300 sdp wide, its height follows its content, and it has a 1 sdp
        // light grey border.
        Surface(
            modifier =
                Modifier
                    .width(300.sdp())
                    .wrapContentHeight(),
            shape = RoundedCornerShape(21.sdp()),
            color = Color.White,
            border = BorderStroke(1.sdp(), Color(0xFFE4E4E4)),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 24.sdp(), vertical = 20.sdp()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No progress value is passed, so the spinner is indeterminate.
                CircularProgressIndicator(
                    modifier = Modifier.size(22.sdp()),
                    strokeWidth = 2.sdp(),
                )
                Text(
                    text = "正在创单",
                    modifier = Modifier.padding(start = 14.sdp()),
                    color = Color(0xFF2B3440),
                    fontSize = 16.ssp(),
                )
            }
        }
    }
}

@PreviewLightDark
@Composable
private fun SelfOrderCreatingDialogPreview() {
    // The theme is given a design width of 430f for the preview.
    OrderSystemTheme(designWidthDp = 430f) {
        SelfOrderCreatingDialog()
    }
}
