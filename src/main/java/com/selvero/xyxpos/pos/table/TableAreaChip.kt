/*
 * Draws one selectable area tab as a rounded pill on a nearly opaque white fill, with its label
 * centered. The selected flag changes only the look. When selected, the tab shows a 2-unit orange
 * border and orange medium-weight text; otherwise it has a zero-width transparent border and dark
 * normal-weight text. The click callback is passed straight to clickable, so the caller owns the
 * selection state.
 */
package com.selvero.xyxpos.pos.table

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp

@Composable
fun TableAreaChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Modifier order matters here. clip comes before background and clickable so the fill and the
    // press feedback follow the 40-unit rounded shape, and padding comes last so the label sits
    // inside the border. The minimum width is 78 + 14 = 92 units.
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = (78 + 14).sdp)
            .clip(RoundedCornerShape(40.sdp))
            .background(Color.White.copy(alpha = 0.96f))
            .clickable(onClick = onClick)
            .border(
                width = if (selected) 2.sdp else 0.sdp,
                color = if (selected) Color(0xFFFF6B1A) else Color.Transparent,
                shape = RoundedCornerShape(40.sdp)
            )
            .padding(horizontal = 20.sdp, vertical = 13.sdp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (selected) Color(0xFFFF6B1A) else Color(0xFF3D3D44),
            fontSize = 24.ssp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal
        )
    }
}
