package com.selvero.xyxpos.core.ui.image

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import kotlin.math.sqrt

internal object BackgroundDownsample : DownsampleStrategy() {
    // Scales to cover the requested size, but never upscales, never exceeds 4096 px
    // on the longest side and never exceeds about 8.3 million pixels.
    override fun getScaleFactor(
        sourceWidth: Int,
        sourceHeight: Int,
        requestedWidth: Int,
        requestedHeight: Int,
    ): Float {
        // The larger ratio makes the decoded image cover both requested dimensions.
        val displayScale = listOf(
            requestedWidth.toFloat() / sourceWidth,
            requestedHeight.toFloat() / sourceHeight,
        ).max()
        val maximumSourceSize = 4_096f / maxOf(sourceWidth, sourceHeight)
        // For an 8000x6000 source this gives about 0.416, below the 0.512 side cap, so the pixel
        // cap wins.
        val memorySafeScale = sqrt(8_294_400f / (sourceWidth.toFloat() * sourceHeight))
        return minOf(1f, displayScale, maximumSourceSize, memorySafeScale)
    }

    /**
     * Glide's QUALITY rounding may decode larger than the computed scale.
     */
    override fun getSampleSizeRounding(
        sourceWidth: Int,
        sourceHeight: Int,
        requestedWidth: Int,
        requestedHeight: Int,
    ) = SampleSizeRounding.QUALITY
}
