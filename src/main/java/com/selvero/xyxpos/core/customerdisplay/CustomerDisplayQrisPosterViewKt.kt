/*
 * Computes the largest poster size with the 732 by 1014 design ratio that fits within given pixel
 * bounds.
 */
@file:JvmName("CustomerDisplayQrisPosterViewKt")

package com.selvero.xyxpos.core.customerdisplay

// Fits the poster's design aspect ratio inside the given bounds
internal fun resolveCustomerDisplayQrisPosterSize(
    maxWidth: Int,
    maxHeight: Int,
): CustomerDisplayQrisPosterSize {
    // Non-positive bounds are raised to 1, so the result is at least 1 by 1.
    val safeMaxWidth = maxWidth.coerceAtLeast(1)
    val safeMaxHeight = maxHeight.coerceAtLeast(1)
    val byHeightWidth = (safeMaxHeight * QRIS_POSTER_DESIGN_WIDTH / QRIS_POSTER_DESIGN_HEIGHT)
        .toInt()
        .coerceAtLeast(1)
    // Width is the smaller of the allowed width and the width the height permits. Height then
    // follows from width and is clamped so truncation never exceeds maxHeight.
    val width = safeMaxWidth.coerceAtMost(byHeightWidth)
    val height = (width * QRIS_POSTER_DESIGN_HEIGHT / QRIS_POSTER_DESIGN_WIDTH)
        .toInt()
        .coerceIn(1, safeMaxHeight)
    return CustomerDisplayQrisPosterSize(width = width, height = height)
}

private const val QRIS_POSTER_DESIGN_WIDTH = 732f
private const val QRIS_POSTER_DESIGN_HEIGHT = 1014f

internal data class CustomerDisplayQrisPosterSize(
    val width: Int,
    val height: Int,
)
