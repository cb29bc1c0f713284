/*
 * Shows a split pickup sequence as an "NO.n" label in the caller's color, with font size and line
 * height taken from the ssp extension.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.ssp

@Composable
internal fun PickupSplitBadge(
    sequence: Int,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // A zero or negative sequence draws nothing, so the badge takes no space: sequence 0 shows
    // nothing, and sequence 3 shows NO.3.
    if (sequence > 0) {
        Text(
            text = "NO.$sequence",
            modifier = modifier,
            color = color,
            fontSize = 20.ssp(),
            fontWeight = FontWeight.Medium,
            lineHeight = 28.ssp()
        )
    }
}
