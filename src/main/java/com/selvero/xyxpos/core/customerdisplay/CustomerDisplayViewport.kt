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
        widthPx = metrics.widthPixels.coerceAtLeast(1),
        heightPx = metrics.heightPixels.coerceAtLeast(1),
        fontScale = fontScale.takeIf { it > 0f } ?: 1f
    )
}
