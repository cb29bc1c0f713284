package com.selvero.xyxpos.core.customerdisplay

import android.content.Context
import android.util.DisplayMetrics
import android.view.Display

/**
 * Width and height are floored at 1, and a non-positive font scale falls back to 1.
 */
fun Display.createCustomerDisplayViewport(context: Context): CustomerDisplayViewport {
    val metrics = DisplayMetrics()
    @Suppress("DEPRECATION")
    getRealMetrics(metrics)
    val fontScale = context.resources.configuration.fontScale
    return CustomerDisplayViewport(
        widthPixels = metrics.widthPixels.coerceAtLeast(1),
        heightPixels = metrics.heightPixels.coerceAtLeast(1),
        systemFontScale = fontScale.takeIf { it > 0f } ?: 1f
    )
}

/**
 * Size of the customer screen in pixels and the font scale of its display context.
 */
data class CustomerDisplayViewport(
    val widthPixels: Int,
    val heightPixels: Int,
    val systemFontScale: Float
)
