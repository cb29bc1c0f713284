/*
 * Draws the full-screen black welcome page of the self-order display, with a large centred
 * greeting and a wide orange pill button near the bottom whose click is handed up through
 * onStartClick. A preview renders it inside the app theme at a 430 design width.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

@Composable
fun SelfScreenServerScreen(
    onStartClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // Modifier.align(Center) overrides the Box's TopStart default, so the greeting sits in the
        // middle of the screen.
        Text(
            text = stringResource(R.string.core_common_welcome),
            modifier = Modifier.align(Alignment.Center),
            color = Color(0xFFCFCFCF),
            fontSize = 52.ssp(),
            fontWeight = FontWeight.Bold
        )
        // Modifier order matters here. The bottom padding comes first, so it is an outer gap. Clip
        // comes before background and clickable, so the fill and the ripple follow the rounded
        // shape. The final padding sits inside the tappable area around the label. The 58 radius
        // is more than half of the 72 minimum height, so at that height the ends are full
        // semicircles.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 44.sdp())
                .fillMaxWidth(0.82f)
                .heightIn(min = 72.sdp())
                .clip(RoundedCornerShape(58.sdp()))
                .background(Color(0xFFFF5C00))
                .clickable(onClick = onStartClick)
                .padding(horizontal = 24.sdp(), vertical = 16.sdp()),
            contentAlignment = Alignment.Center
        ) {
            CoreActionButtonText(
                text = stringResource(R.string.core_ui_start_order),
                color = Color.White,
                fontSize = 24.ssp(),
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Preview
@Composable
private fun SelfScreenServerScreenPreview() {
    OrderSystemTheme(designWidthDp = 430f) {
        SelfScreenServerScreen { }
    }
}
