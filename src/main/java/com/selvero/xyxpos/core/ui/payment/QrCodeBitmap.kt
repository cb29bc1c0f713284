/*
 * Turns a text payload into a black-and-white QR bitmap, for coroutine and Compose callers.
 * createQrBitmap encodes synchronously. createQrBitmapAsync trims the text, clamps the size and
 * reads QrBitmapCache on Dispatchers.Default. rememberQrImageBitmap checks the same cache during
 * composition and falls back to the async path.
 */
package com.selvero.xyxpos.core.ui.payment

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
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 根据原始内容生成二维码位图（无边距，黑白像素）。
 *
 * 编码失败时返回 null。
 */
fun createQrBitmap(content: String, size: Int): Bitmap? {
    // Exceptions from encoding or bitmap creation become null.
    return runCatching {
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to 0
        )
        // A margin of 0 drops the quiet zone, so the code fills the whole size.
        val bitMatrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            for (x in 0 until size) {
                // For size 100, pixel x=3, y=2 lands at index 203.
                pixels[y * size + x] = if (bitMatrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, size, 0, 0, size, size)
        }
    }.getOrNull()
}

/**
 * 在后台线程通过缓存获取二维码位图。
 *
 * 内容去除首尾空白后为空时返回 null，尺寸至少为 1。
 */
suspend fun createQrBitmapAsync(content: String, size: Int): Bitmap? {
    val normalized = content.trim()
    if (normalized.isBlank()) return null
    // Sizes of 0 or below share the size-1 key, and " abc " shares the key of "abc".
    val cacheKey = QrBitmapCacheKey(normalized, size.coerceAtLeast(1))
    return withContext(Dispatchers.Default) {
        QrBitmapCache.getOrCreate(cacheKey)
    }
}

/**
 * 统一二维码位图获取入口。
 *
 * 缓存命中时直接使用缓存位图，否则异步生成后再更新。
 */
@Composable
fun rememberQrImageBitmap(content: String, size: Int): ImageBitmap? {
    val normalized = content.trim()
    val safeSize = size.coerceAtLeast(1)

    val cacheKey = remember(normalized, safeSize) {
        QrBitmapCacheKey(content = normalized, size = safeSize)
    }

    // Reading the cache during composition lets a cached bitmap show on the first frame.
    val cachedBitmap = remember(cacheKey) {
        QrBitmapCache.get(cacheKey)?.asImageBitmap()
    }

    // A new key restarts the producer with that key's cached value, dropping any encoding still
    // running for the old key.
    return key(cacheKey) {
        produceState<ImageBitmap?>(initialValue = cachedBitmap, key1 = cacheKey) {
            if (normalized.isBlank()) {
                value = null
                return@produceState
            }
            if (cachedBitmap != null) {
                value = cachedBitmap
                return@produceState
            }
            // On a miss the state stays null until encoding ends, and stays null if it fails.
            val bitmap = createQrBitmapAsync(normalized, safeSize)
            value = bitmap?.asImageBitmap()
        }.value
    }
}
