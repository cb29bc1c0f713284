/*
 * Renders Code 128 barcodes into Android bitmaps with ZXing, one black or white pixel per matrix
 * cell, and serves them through a shared in-memory cache. The suspend entry point trims the
 * content, rejects blank text, clamps sizes to at least 1 and renders on Dispatchers.Default. The
 * composable uses the same normalisation, so both build equal cache keys. It reads the cache
 * during composition, then loads any missing bitmap in a produced state.
 */
package com.selvero.xyxpos.core.ui.barcode

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.oned.Code128Writer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Passed to ZXing as the MARGIN hint, so blank space is kept around the bars.
 */
private const val CODE_128_QUIET_ZONE = 16

fun createCode128Bitmap(
    content: String,
    width: Int,
    height: Int
): Bitmap? {
    // Any exception from encoding or bitmap creation, such as characters Code 128 cannot encode,
    // becomes a null result instead of propagating.
    return runCatching {
        val targetWidth = width.coerceAtLeast(1)
        val targetHeight = height.coerceAtLeast(1)
        val writer = Code128Writer()
        val matrix = writer.encode(
            content,
            BarcodeFormat.CODE_128,
            targetWidth,
            targetHeight,
            mapOf(
                EncodeHintType.MARGIN to CODE_128_QUIET_ZONE
            )
        )
        // The writer can return a matrix wider than targetWidth when the bars need more room, so
        // the bitmap takes the matrix's own size.
        val matrixWidth = matrix.width
        val matrixHeight = matrix.height
        // Pixels are packed row by row, so in a 200-wide matrix the cell (5, 2) lands at index 2 *
        // 200 + 5 = 405.
        val pixels = IntArray(matrixWidth * matrixHeight)
        for (y in 0 until matrixHeight) {
            val offset = y * matrixWidth
            for (x in 0 until matrixWidth) {
                pixels[offset + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        // The stride equals matrixWidth because the array has no padding between rows.
        Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888).apply {
            setPixels(
                pixels,
                0,
                matrixWidth,
                0,
                0,
                matrixWidth,
                matrixHeight
            )
        }
    }.getOrNull()
}

/**
 * Blank input returns null without touching the cache.
 */
suspend fun createCode128BitmapAsync(
    content: String,
    width: Int,
    height: Int
): Bitmap? {
    val safeContent = content.trim()
    if (safeContent.isBlank()) return null
    val key = Code128BitmapCacheKey(
        content = safeContent,
        width = width.coerceAtLeast(1),
        height = height.coerceAtLeast(1)
    )
    return withContext(Dispatchers.Default) {
        Code128BitmapCache.getOrCreate(key)
    }
}

@Composable
fun rememberCode128ImageBitmap(
    content: String,
    width: Int,
    height: Int
): ImageBitmap? {
    val safeContent = content.trim()
    val safeWidth = width.coerceAtLeast(1)
    val safeHeight = height.coerceAtLeast(1)
    val cacheKey = remember(safeContent, safeWidth, safeHeight) {
        Code128BitmapCacheKey(
            content = safeContent,
            width = safeWidth,
            height = safeHeight
        )
    }
    // A synchronous lookup during composition shows an already-rendered barcode on the first frame
    // instead of null.
    val cachedBitmap = remember(cacheKey) {
        Code128BitmapCache.get(cacheKey)?.asImageBitmap()
    }

    // Keyed group so the produced state starts fresh for every cache key
    return key(cacheKey) {
        // Restarts whenever cacheKey changes, starting from the cached bitmap or null.
        produceState<ImageBitmap?>(initialValue = cachedBitmap, key1 = cacheKey) {
            if (safeContent.isBlank()) {
                value = null
                return@produceState
            }
            if (cachedBitmap != null) {
                value = cachedBitmap
                return@produceState
            }
            // On a cache miss the bitmap is rendered off the main thread, and the value stays null
            // if encoding fails.
            value = createCode128BitmapAsync(
                content = safeContent,
                width = safeWidth,
                height = safeHeight
            )?.asImageBitmap()
        }.value
    }
}
