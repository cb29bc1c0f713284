/*
 * Draws a square, clickable home button for the top bar, with a drawable icon centered inside it.
 * Both sizes come from sdpAtLeast with the same first argument and different second values, so the
 * icon sits inside a larger tap area. A preview shows the button inside OrderSystemTheme.
 */
package com.selvero.xyxpos.core.ui.topbar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

@Composable
fun PosTopBarHomeButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Only the outer Box is clickable, so a tap anywhere in this square counts, not just on the
    // icon.
    val homeIconSize = sdpAtLeast(50, 48f)
    Box(
        modifier = modifier
            .size(homeIconSize)
            .clickable(
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        val innerIconSize = sdpAtLeast(50, 36f)
        // Color.Unspecified applies no tint, so the drawable keeps its own colors. With a null
        // contentDescription, accessibility services get no label.
        Icon(
            painter = painterResource(R.drawable.core_pos_top_bar_home),
            contentDescription = null,
            tint = Color.Unspecified,
            modifier = Modifier.size(innerIconSize)
        )
    }
}

@Preview(
    showBackground = true,
    name = "PosTopBarHomeButton - Normal",
    widthDp = 600,
    heightDp = 100
)
@Composable
private fun PosTopBarHomeButtonPreview() {
    OrderSystemTheme {
        // The preview passes a no-op click handler.
        PosTopBarHomeButton(onClick = {})
    }
}
