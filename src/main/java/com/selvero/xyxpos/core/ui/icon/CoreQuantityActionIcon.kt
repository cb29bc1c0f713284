package com.selvero.xyxpos.core.ui.icon

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap

/**
 * A plus (increase) or minus sign drawn across the middle of its size.
 */
@Composable
fun CoreQuantityActionIcon(
    isIncrease: Boolean,
    modifier: Modifier = Modifier,
    tint: Color = Color(0xFF19191C),
) {
    Canvas(modifier = modifier) {
        val stroke = size.minDimension * 0.1f
        val half = size.minDimension * 0.3f
        drawLine(tint, Offset(center.x - half, center.y), Offset(center.x + half, center.y), stroke, StrokeCap.Round)
        if (isIncrease) {
            drawLine(tint, Offset(center.x, center.y - half), Offset(center.x, center.y + half), stroke, StrokeCap.Round)
        }
    }
}
