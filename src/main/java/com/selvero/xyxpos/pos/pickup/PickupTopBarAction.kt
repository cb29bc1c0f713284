/*
 * Draws a circular icon button for the pickup top bar. An outer clickable box, sized with
 * sdpAtLeast, sets the touch area. An inner fixed-size circle with a light fill holds the tinted
 * icon.
 */
package com.selvero.xyxpos.pos.pickup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast

@Composable
fun PickupTopBarAction(
    iconRes: Int,
    description: String,
    color: Color = Color.Unspecified,
    onClick: () -> Unit,
) {
    // Only this outer box handles clicks, so a tap anywhere in its area fires onClick, including
    // outside the drawn circle.
    Box(
        modifier = Modifier
            .size(sdpAtLeast(64, 44f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(sdp(64))
                .background(Color(0xFFF8F9FD), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // With the default Color.Unspecified, Material3 draws the icon in its own colors
            // without tinting, and accessibility services read out the description.
            Icon(
                painter = painterResource(iconRes),
                contentDescription = description,
                modifier = Modifier.size(sdp(32)),
                tint = color,
            )
        }
    }
}
