/*
 * Draws a horizontal battery icon on a Canvas from a CoreBatteryState, by default the live one
 * from rememberCoreBatteryState. It fits a box with a 1.91 to 1 ratio in the centre of the canvas
 * and strokes the body and cap outlines. It then either marks a missing battery with a dash or
 * fills the body by level, and overlays a lightning bolt while charging.
 */
package com.selvero.xyxpos.core.ui.battery

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke

/** 电池图标：正常白色，低电量红色，充电时绿色填充并叠加闪电。 */
@Composable
fun CoreBatteryIndicator(
    modifier: Modifier = Modifier,
    state: CoreBatteryState = rememberCoreBatteryState(),
    normalColor: Color = Color.White,
    lowPowerColor: Color = Color(0xFFF75A36),
    chargingColor: Color = Color(0xFF49C69D),
    warningLevel: Int = 20
) {
    Canvas(modifier = modifier) {
        if (size.width <= 0f || size.height <= 0f) return@Canvas
        val batteryAspectRatio = 1.91f
        val maxBatteryWidth = size.width

        // 横向扁长电池，长宽比约 1.91，在画布中居中。
        val batteryWidth = minOf(maxBatteryWidth, size.height * batteryAspectRatio)
        // Height is recomputed from the clamped width, so a tall 100x200 canvas gives a 100x52.4
        // battery whose top sits at 73.8.
        val batteryHeight = minOf(size.height, batteryWidth / batteryAspectRatio)
        val left = (size.width - batteryWidth) / 2f
        val top = (size.height - batteryHeight) / 2f
        // Despite its name, bodyHeight sizes only the cap, which is 56.5% of the battery height
        // and centred vertically on the canvas.
        val bodyHeight = batteryHeight * 0.565f
        // The stroke scales to 9% of the height but never drops below 1 px, and the same value
        // insets the fill so it clears the outline.
        val strokeWidth = (batteryHeight * 0.09f).coerceAtLeast(1f)
        val innerPadding = strokeWidth
        val capWidth = batteryWidth * 0.15f

        // The body takes 85% of the width and the cap the remaining 15%, so together they span
        // exactly batteryWidth.
        val bodyRect = Rect(left, top, left + batteryWidth * 0.85f, top + batteryHeight)
        val capRect = Rect(
            left = bodyRect.right,
            top = (size.height - bodyHeight) / 2f,
            right = bodyRect.right + capWidth,
            bottom = (size.height - bodyHeight) / 2f + bodyHeight
        )

        drawRect(
            color = normalColor,
            topLeft = bodyRect.topLeft,
            size = bodyRect.size,
            style = Stroke(width = strokeWidth)
        )
        drawRect(
            color = normalColor,
            topLeft = capRect.topLeft,
            size = capRect.size,
            style = Stroke(width = strokeWidth)
        )

        // With no battery present, only the outline and a centred dash across 32% to 68% of the
        // body are drawn, and the early return skips the fill and bolt.
        if (!state.present) {
            val centerY = bodyRect.center.y
            drawLine(
                color = normalColor,
                start = Offset(bodyRect.left + bodyRect.width * 0.32f, centerY),
                end = Offset(bodyRect.left + bodyRect.width * 0.68f, centerY),
                strokeWidth = strokeWidth
            )
            return@Canvas
        }

        // The level becomes a fraction of the inner width. For example, level 50 on a 191x100
        // battery has a body 162.35 wide and a 9 px stroke, so it fills (162.35 - 18) * 0.5, about
        // 72.2 px.
        val clampedLevel = state.level / 100f
        val fillPadding = innerPadding
        val fillWidth = (bodyRect.width - fillPadding * 2f).coerceAtLeast(0f)
        val fillHeight = (bodyRect.height - fillPadding * 2f).coerceAtLeast(0f)
        // The low-level check comes first, so a battery below warningLevel is filled red even
        // while charging. With the default of 20, level 19 is red and level 20 is not.
        val fillColor = if (state.level < warningLevel) {
            lowPowerColor
        } else {
            if (state.charging) chargingColor else normalColor
        }
        drawRect(
            color = fillColor,
            topLeft = Offset(bodyRect.left + fillPadding, bodyRect.top + fillPadding),
            size = Size(clampedLevel * fillWidth, fillHeight)
        )

        // The bolt is a closed six-point polygon placed by fractions of the body rect, so it
        // scales with the icon. It is filled in normalColor over the level fill.
        if (state.charging) {
            val boltPath = Path().apply {
                moveTo(bodyRect.left + bodyRect.width * 0.484f, bodyRect.top + bodyRect.height * 0.24f)
                lineTo(bodyRect.left + bodyRect.width * 0.75f, bodyRect.top + bodyRect.height * 0.583f)
                lineTo(bodyRect.left + bodyRect.width * 0.589f, bodyRect.top + bodyRect.height * 0.583f)
                lineTo(bodyRect.left + bodyRect.width * 0.589f, bodyRect.top + bodyRect.height * 0.783f)
                lineTo(bodyRect.left + bodyRect.width * 0.296f, bodyRect.top + bodyRect.height * 0.434f)
                lineTo(bodyRect.left + bodyRect.width * 0.484f, bodyRect.top + bodyRect.height * 0.434f)
                close()
            }
            drawPath(boltPath, color = normalColor)
        }
    }
}
