/*
 * Holds padding for each side already converted to pixels, so later layout math needs no density.
 * The companion builds one from Compose PaddingValues using the density and layout direction of
 * the current composition.
 */
package com.selvero.xyxpos.core.ui.reorder

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection

/**
 * PaddingValues的直译版（像素边距，由start/end/top/bottom指定）
 */
internal data class AbsolutePixelPadding(
    /** 起始边距的值，像素单位 */
    val start: Float,
    /** 末尾边距的值，像素单位 */
    val end: Float,
    /** 上边距的值，像素单位 */
    val top: Float,
    /** 下边距的值，像素单位 */
    val bottom: Float,
) {

    companion object {
        /**
         * Shared value with all four sides set to 0f, for when no padding applies.
         */
        val Zero: AbsolutePixelPadding = AbsolutePixelPadding(0f, 0f, 0f, 0f)

        /** 按当前的屏幕密度和布局方向把PaddingValues换算成像素 */
        @Composable
        fun fromPaddingValues(paddingValues: PaddingValues): AbsolutePixelPadding {
            // Reads composition locals, so this can only be called during composition.
            val density = LocalDensity.current
            val direction = LocalLayoutDirection.current
            // Start and end are resolved for the current layout direction, and each Dp is
            // multiplied by the density; at density 2.0, for example, 8.dp becomes 16f.
            return AbsolutePixelPadding(
                density.run { paddingValues.calculateStartPadding(direction).toPx() },
                density.run { paddingValues.calculateEndPadding(direction).toPx() },
                density.run { paddingValues.calculateTopPadding().toPx() },
                density.run { paddingValues.calculateBottomPadding().toPx() }
            )
        }
    }
}
