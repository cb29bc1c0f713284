/*
 * Data class equality makes the same trimmed content and size share one cache entry.
 */
package com.selvero.xyxpos.core.ui.barcode

internal data class Code128BitmapCacheKey(
    val content: String,
    val width: Int,
    val height: Int
)
