/*
 * Works out values for one wave origin, which may lie inside or outside a drawing area. It finds
 * the distance to the area's nearest point and to its farthest corner. It also builds a radial
 * brush that paints a thin ring near the edge of the wave's reach. All of these are fixed at
 * construction from the size, travel and layout flag, while position and strength are only stored.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

internal class WaveSource(
    val position: Offset,
    val strength: Float,
    size: Size,
    travel: Float,
    compactPortrait: Boolean,
) {
    val near: Float
    val far: Float
    val band: Brush

    init {
        // Distance from the source to the closest point of the area, and to its farthest corner.
        near = hypot(
            position.x - position.x.coerceIn(0f, size.width),
            position.y - position.y.coerceIn(0f, size.height),
        )
        // Pairs the larger horizontal gap with the larger vertical gap. For example, a source at
        // (10, 0) in a 100 by 40 area gives hypot(90, 40), about 98.5.
        far = hypot(
            max(abs(position.x), abs(size.width - position.x)),
            max(abs(position.y), abs(size.height - position.y)),
        )
        // Compact portrait makes the ink tint stronger and the white edge weaker than the other
        // layout does.
        val peakAlpha = when {
            compactPortrait -> 0.022f
            else -> 0.014f
        }
        val edgeAlpha = when {
            compactPortrait -> 0.019f
            else -> 0.026f
        }
        // Stops are fractions of travel. The brush stays transparent up to 79% of the radius,
        // tints with queueInk near 85.5%, adds a faint white edge near 93.8%, and fades out at the
        // rim.
        band = Brush.radialGradient(
            0.0f to Color.Transparent,
            0.79f to Color.Transparent,
            0.855f to queueInk.copy(alpha = peakAlpha),
            0.900f to Color.Transparent,
            0.938f to Color.White.copy(alpha = edgeAlpha),
            1.0f to Color.Transparent,
            center = position,
            radius = travel,
        )
    }
}
