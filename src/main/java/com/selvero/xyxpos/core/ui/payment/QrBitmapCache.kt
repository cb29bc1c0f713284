/*
 * Caches generated QR bitmaps in a byte-bounded LRU cache keyed by content and size, so a repeated
 * request reuses the same bitmap.
 */
package com.selvero.xyxpos.core.ui.payment

import android.graphics.Bitmap
import android.util.LruCache

internal object QrBitmapCache {

    // Cache budget in bytes, measured by Bitmap.byteCount.
    private const val MAX_CACHE_BYTES = 12 * 1024 * 1024

    private val cache = object : LruCache<QrBitmapCacheKey, Bitmap>(MAX_CACHE_BYTES) {
        override fun sizeOf(key: QrBitmapCacheKey, value: Bitmap): Int {
            // The size is floored at 1, so a zero-byte bitmap still counts against the budget.
            return value.byteCount.coerceAtLeast(1)
        }
    }

    fun get(key: QrBitmapCacheKey): Bitmap? = cache.get(key)

    fun getOrCreate(key: QrBitmapCacheKey): Bitmap? {
        cache.get(key)?.let { return it }
        // A null result from generation is not cached, so the next call tries again.
        val generated = createQrBitmap(
            content = key.content,
            size = key.size,
        ) ?: return null
        cache.put(key, generated)
        return generated
    }
}

internal data class QrBitmapCacheKey(
    val content: String,
    val size: Int,
)
