/*
 * Draws a full-height card with a centred circular plus icon, where one `selected` flag both
 * switches every colour and the shadow and turns click handling on or off; the width follows the
 * window orientation and all sizes scale through `sdp`.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

@Composable
fun SplitOrderAddCard(
    selected: Boolean,
    onClick: () -> Unit,
) {
    val windowMetrics = LocalComposeWindowMetrics.current
    // Portrait windows get the wider card: 550 scaled units against 410 in landscape.
    val cardWidth = if (windowMetrics.isPortrait) 550.sdp() else 410.sdp()

    Surface(
        modifier = Modifier.width(cardWidth)
            .fillMaxHeight()
            .clickable(
                enabled = selected,
                onClick = onClick,
            ),
        shape = RoundedCornerShape(8.sdp()),
        color = if (selected) Color.White else Color(0xFFF8F9FB),
        border = BorderStroke(
            1.sdp(),
            if (selected) Color(0xFFFFB380) else Color(0xFFE1E5EB),
        ),
        shadowElevation = if (selected) 2.sdp() else 0.sdp(),
    ) {
        // The outer box fills the card to centre the circle; the inner box centres the 38-unit
        // icon in the 72-unit circle, leaving (72 − 38) / 2 = 17 units on each side.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier
                    .size(72.sdp())
                    .background(
                        color = if (selected) Color(0xFFFF5C00) else Color(0xFFE4E7EC),
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Add,
                    contentDescription = null,
                    tint = if (selected) Color.White else Color(0xFF9AA1AC),
                    modifier = Modifier.size(38.sdp()),
                )
            }
        }
    }
}

/**
 * The preview renders only the selected state.
 */
@Preview(showBackground = true, backgroundColor = 0xFFF3F4F6)
@Composable
private fun SplitOrderAddCardPreview() {
    OrderSystemTheme {
        SplitOrderAddCard(
            selected = true,
            onClick = {},
        )
    }
}
