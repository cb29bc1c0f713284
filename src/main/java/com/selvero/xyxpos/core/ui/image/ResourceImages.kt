/*
 * Turns drawable resources into Compose images, optionally downsampled by an inSampleSize and
 * optionally blurred. Both composables decode through decodeResource; outside inspection mode they
 * run the work in produceState on a background dispatcher and return null until it finishes, and
 * also return null if it throws. In inspection mode they decode inside remember on the calling
 * thread instead. applyGaussianBlur copies the pixels into an IntArray and runs three rounds of
 * boxBlur, each round going rows-then-columns and passing the data back and forth between two
 * arrays.
 */
package com.selvero.xyxpos.core.ui.image

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A sample below 1 is raised to 1, so 0 or -3 decode at full size, while 4 asks the decoder for
 * about a quarter of the width and of the height.
 */
private fun decodeResource(resources: Resources, resId: Int, sample: Int): Bitmap? =
    BitmapFactory.decodeResource(resources, resId, BitmapFactory.Options().apply { inSampleSize = sample.coerceAtLeast(1) })

/**
 * A drawable resource decoded at 1/[sample] size off the main thread (synchronously in previews).
 */
@Composable
fun rememberResourceImage(resId: Int, sample: Int = 1, inspectionMode: Boolean = false): ImageBitmap? {
    val resources = LocalContext.current.resources
    // Here the decode runs on the calling thread with no runCatching, so a decode exception
    // propagates to the caller.
    if (inspectionMode) {
        return remember(resId, sample) { decodeResource(resources, resId, sample)?.asImageBitmap() }
    }
    // produceState restarts when resId or sample changes. runCatching turns a failed decode into
    // null, so callers see the same null while loading and after a failure.
    val image by produceState<ImageBitmap?>(initialValue = null, resId, sample) {
        value = withContext(Dispatchers.IO) { runCatching { decodeResource(resources, resId, sample)?.asImageBitmap() }.getOrNull() }
    }
    return image
}

/**
 * Like [rememberResourceImage], blurred by [blurRadius] (measured on the full-size image).
 */
@Composable
fun rememberGaussianBlurredResourceImage(
    resId: Int,
    blurRadius: Dp,
    sample: Int = 1,
    inspectionMode: Boolean = false,
): ImageBitmap? {
    val context = LocalContext.current
    // The radius is converted to pixels of the sampled bitmap. For example, 20dp at density 2 with
    // sample 4 gives 40 / 4 = 10px.
    val radiusPx = blurRadius.value * context.resources.displayMetrics.density / sample.coerceAtLeast(1)
    val load = {
        decodeResource(context.resources, resId, sample)?.let { applyGaussianBlur(it, radiusPx).asImageBitmap() }
    }
    if (inspectionMode) return remember(resId, sample, radiusPx) { load() }
    val image by produceState<ImageBitmap?>(initialValue = null, resId, sample, radiusPx) {
        // Uses Dispatchers.Default rather than IO because the blur loops over every pixel several
        // times.
        value = withContext(Dispatchers.Default) { runCatching { load() }.getOrNull() }
    }
    return image
}

/**
 * Approximates a Gaussian blur of [radiusPx] with three box-blur passes each way; a radius below
 * one pixel returns the source unchanged.
 */
fun applyGaussianBlur(source: Bitmap, radiusPx: Float): Bitmap {
    // Halving sets the box radius. For example, radiusPx 10 gives radius 5, a window of 11 pixels.
    // radiusPx 0.9 rounds to 0, and the source bitmap itself is then returned, not a copy.
    val radius = (radiusPx / 2f).roundToInt()
    if (radius < 1) return source
    val width = source.width
    val height = source.height
    val pixels = IntArray(width * height)
    source.getPixels(pixels, 0, width, 0, 0, width, height)
    val buffer = IntArray(pixels.size)
    // Each round blurs rows from pixels into buffer, then columns from buffer back into pixels, so
    // the final result always ends up in pixels.
    repeat(3) {
        boxBlur(pixels, buffer, width, height, radius, horizontal = true)
        boxBlur(buffer, pixels, width, height, radius, horizontal = false)
    }
    // The result is a new ARGB_8888 bitmap; the source is only read.
    val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    result.setPixels(pixels, 0, width, 0, 0, width, height)
    return result
}

/**
 * Blurs every row (horizontal) or every column with a running sum over a window of 2*radius+1
 * pixels. Indices past either end are clamped, so edge pixels are repeated rather than treated as
 * transparent.
 */
private fun boxBlur(src: IntArray, dst: IntArray, width: Int, height: Int, radius: Int, horizontal: Boolean) {
    val lines = if (horizontal) height else width
    val length = if (horizontal) width else height
    val window = radius * 2 + 1
    for (line in 0 until lines) {
        fun index(i: Int): Int {
            val clamped = i.coerceIn(0, length - 1)
            return if (horizontal) line * width + clamped else clamped * width + line
        }
        // Primes the sums for position 0. With radius 2, indices -2 and -1 clamp to 0, so pixel 0
        // is counted three times plus pixels 1 and 2.
        var a = 0; var r = 0; var g = 0; var b = 0
        for (i in -radius..radius) {
            val p = src[index(i)]
            // ushr keeps alpha positive: shr would sign-extend an alpha of 0x80 or more into a
            // negative sum.
            a += p ushr 24; r += (p shr 16) and 0xFF; g += (p shr 8) and 0xFF; b += p and 0xFF
        }
        for (i in 0 until length) {
            // Writes the integer-truncated average, then slides the window by dropping index
            // i-radius and adding i+radius+1, so each pixel costs constant work whatever the
            // radius.
            dst[index(i)] = ((a / window) shl 24) or ((r / window) shl 16) or ((g / window) shl 8) or (b / window)
            val out = src[index(i - radius)]
            val inn = src[index(i + radius + 1)]
            a += (inn ushr 24) - (out ushr 24)
            r += ((inn shr 16) and 0xFF) - ((out shr 16) and 0xFF)
            g += ((inn shr 8) and 0xFF) - ((out shr 8) and 0xFF)
            b += (inn and 0xFF) - (out and 0xFF)
        }
    }
}
