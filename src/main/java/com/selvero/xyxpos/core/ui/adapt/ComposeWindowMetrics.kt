package com.selvero.xyxpos.core.ui.adapt

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 当前窗口（或对话框可用区域）的尺寸。0.dp 表示尚未测得。
 */
data class ComposeWindowMetrics(
    val width: Dp,
    val height: Dp,
) {
    val isPortrait: Boolean
        get() = height > width

    val availableHeight: Dp
        get() = height

    /**
     * The preferred height, shrunk so that at least [minimumMarginDp] stays free above and below.
     */
    fun fitHeight(preferredDp: Dp, minimumMarginDp: Dp): Dp {
        if (height <= 0.dp) return preferredDp
        return minOf(preferredDp, (height - minimumMarginDp * 2).coerceAtLeast(0.dp))
    }

    /**
     * Height-to-width ratio of this window against [shortRatio], clamped to [min]..[max]. A window
     * at least as tall as the reference ratio gives [max].
     */
    fun shortHeightScale(shortRatio: Float, min: Float, max: Float = 1f): Float {
        if (width <= 0.dp || height <= 0.dp || shortRatio <= 0f) return max
        return (height.value / width.value / shortRatio).coerceIn(min, max)
    }

    /**
     * [fraction] of the window height, never less than [minimum].
     */
    fun proportionalHeight(fraction: Float, minimum: Dp): Dp =
        maxOf(height * fraction, minimum)

    fun shouldStackTopBar(inlineThreshold: Dp): Boolean = width < inlineThreshold
}

val LocalComposeWindowMetrics = staticCompositionLocalOf { ComposeWindowMetrics(0.dp, 0.dp) }

@Composable
fun isPortraitWindow(): Boolean = LocalComposeWindowMetrics.current.isPortrait
