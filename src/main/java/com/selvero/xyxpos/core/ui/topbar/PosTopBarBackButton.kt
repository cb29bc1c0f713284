/*
 * Draws a white left-arrow icon centred in a larger clickable square, both sized through
 * sdpAtLeast, for the top bar's back action. The preview renders it inside OrderSystemTheme.
 */
package com.selvero.xyxpos.core.ui.topbar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

@Composable
fun PosTopBarBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The box is the touch target and is larger than the icon, so taps around the arrow still
    // reach onClick.
    Box(
        modifier = modifier
            .size(sdpAtLeast(50, 48f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
            contentDescription = null,
            modifier = Modifier.size(sdpAtLeast(50, 36f)),
            tint = Color.White
        )
    }
}

@Preview(name = "topbar-back-button-launcher", showBackground = true, widthDp = 120, heightDp = 48)
@Composable
private fun PosTopBarBackButtonPreview() {
    OrderSystemTheme {
        PosTopBarBackButton(onClick = {})
    }
}
