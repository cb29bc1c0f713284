/*
 * Keeps one process-wide LRU cache of barcode bitmaps, keyed by content and size and limited by
 * total bitmap bytes. getOrCreate renders a bitmap on a miss and stores only successful results.
 */
package com.selvero.xyxpos.core.ui.barcode

import android.graphics.Bitmap
import android.util.LruCache

internal object Code128BitmapCache {
    private const val MAX_CACHE_BYTES = 4 * 1024 * 1024
    /**
     * Entries are weighed by byteCount. For example, a 400x100 ARGB_8888 bitmap costs 160,000
     * bytes, so about 26 fit within 4 MiB.
     */
    private val cache = object : LruCache<Code128BitmapCacheKey, Bitmap>(MAX_CACHE_BYTES) {
        override fun sizeOf(key: Code128BitmapCacheKey, value: Bitmap): Int {
            return value.byteCount.coerceAtLeast(1)
        }
    }

    fun get(key: Code128BitmapCacheKey): Bitmap? {
        return cache[key]
    }

    fun getOrCreate(key: Code128BitmapCacheKey): Bitmap? {
        cache[key]?.let { return it }
        val bitmap = createCode128Bitmap(
            content = key.content,
            width = key.width,
            height = key.height
        ) ?: return null
        cache.put(key, bitmap)
        return bitmap
    }
}
