/*
 * Copies an image that is already held locally into a destination file, without a network fetch.
 * The source is a transferred file from CoreTransferredImages when one resolves for the url.
 * Otherwise it is Glide's disk cache, queried with a cache-only request that waits up to two
 * seconds. A miss returns false. A hit is size-checked, reserved through the caller's callback and
 * streamed in chunks, with validate called throughout so the caller can abort.
 */
package com.selvero.xyxpos.core.ui.image

import android.content.Context

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.GlideException
import com.selvero.xyxpos.core.log.CoreLogger

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

object CoreCachedPublicImage {
    fun copy(
        context: Context,
        url: String,
        destination: File,
        maximumBytes: Long,
        reserve: (Long) -> Unit,
        validate: () -> Unit,
    ): Boolean {
        // resolve returns either a File or the url String, and the safe cast turns the String case
        // into null.
        val transferred = CoreTransferredImages.resolve(url) as? File
        // An empty or non-file transferred entry falls back to the Glide cache.
        val immediate = transferred?.takeIf { it.isFile && it.length() > 0L }
        val manager = Glide.with(context)
        val request = if (immediate == null) {
            // onlyRetrieveFromCache makes Glide fail instead of downloading when the url is not
            // cached.
            manager
                .downloadOnly()
                .load(url)
                .onlyRetrieveFromCache(true)
                .submit()
        } else {
            null
        }
        val cached = immediate ?: try {
            // A timeout throws TimeoutException, which has no GlideException cause, so it is
            // logged and treated as a miss.
            requireNotNull(request).get(2, TimeUnit.SECONDS)
        } catch (exception: Exception) {
            request?.let { manager.clear(it) }
            // Interruption and cancellation propagate rather than count as a miss.
            if (exception is InterruptedException || exception is CancellationException) throw exception
            val cause = exception.cause
            // A Glide failure without root causes is a plain cache miss and is not logged.
            if (
                cause !is GlideException ||
                cause.rootCauses.isNotEmpty()
            ) {
                CoreLogger.e(TAG, "图片缓存读取失败，继续公开资源下载 url=$url", exception)
            }
            return false
        }
        try {
            validate()
            check(cached.isFile)
            val bytes = cached.length()
            // Rejects a 0-byte file, or one of maximumBytes + 1, before reserve is called.
            check(bytes in 1..maximumBytes)
            reserve(cached.length())
            cached.inputStream().buffered().use { input ->
                destination.outputStream().buffered().use { output ->
                    val buffer = ByteArray(BUFFER_BYTES)
                    while (true) {
                        // Checked once per 64 KiB chunk, so an abort stops copying within one
                        // buffer.
                        validate()
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                    }
                }
            }
            // A copy shorter or longer than the source fails here.
            check(destination.length() == cached.length()) { "RESOURCE_INCOMPLETE" }
            CoreLogger.i(TAG, "复用本地图片缓存 url=$url bytes=${destination.length()}")
            return true
        } catch (exception: Throwable) {
            // Removes the partial output on any error, including a throwing validate or reserve,
            // then rethrows.
            destination.delete()
            throw exception
        } finally {
            // request is null for transferred files, so only Glide requests are cleared.
            request?.let { manager.clear(it) }
        }
    }

    private const val TAG = "CachedPublicImage"
    private const val BUFFER_BYTES = 64 * 1024
}
