/*
 * Turns a background choice into a blurred, screen-sized ImageBitmap for Compose and keeps results
 * in a shared, byte-bounded cache. rememberAppBackgroundImage waits until AppBackgroundStore
 * reports a ready selection. It then builds a BackgroundImageKey from that selection, the screen
 * size, the sample and the blur, and checks the cache before loading. preloadAppBackgroundImage
 * fills the same cache ahead of time. loadBackground decodes with Glide on the IO dispatcher,
 * blurs on Default, then stores the result; loadMutex lets one load run at a time and cacheLock
 * guards the map.
 */
package com.selvero.xyxpos.core.ui.image

import android.content.Context
import android.graphics.Bitmap
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.selvero.xyxpos.core.base.ActivityBackgroundSpec
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.background.AppBackgroundStore
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Limit of 48 MiB, counted at 4 bytes per pixel across all cached images.
 */
private const val MAX_CACHE_BYTES = 48L * 1024L * 1024L

/**
 * Shared loader used by [ActivityBackgroundSpec].
 */
val appBackgroundImageLoader: @Composable (ActivityBackgroundSpec) -> ImageBitmap? = { spec ->
    rememberAppBackgroundImage(
        imageResId = spec.imageResId,
        sampleSize = spec.imageSampleSize,
        blurRadius = spec.blurRadius,
    )
}

/**
 * Serializes loads, so two callers asking for the same key decode and blur it only once.
 */
private val loadMutex = Mutex()

private val cacheLock = Any()
/**
 * Uses access order, so iteration starts at the least recently read or written entry, and eviction
 * drops that entry first. Even a plain get reorders the map, so every access must hold cacheLock.
 */
private val images = LinkedHashMap<BackgroundImageKey, ImageBitmap>(8, 0.75f, true)

@Composable
fun rememberAppBackgroundImage(
    @DrawableRes imageResId: Int,
    sampleSize: Int = 2,
    blurRadius: Dp = 0.dp,
    defaultBlurRadius: Dp = blurRadius,
): ImageBitmap? {
    val context = LocalContext.current
    val selection by AppBackgroundStore.selection.collectAsStateWithLifecycle()
    val inspection = LocalInspectionMode.current
    val configuration = LocalConfiguration.current

    // Waits one frame before loading the store, so the first frame is not held up by the load.
    // Preview mode never touches the store.
    CoreLaunchedEffect(context, inspection) {
        if (inspection) return@CoreLaunchedEffect
        withFrameNanos { }
        AppBackgroundStore.load(context)
    }

    /* Preview 不触发背景加载，直接使用资源图片。 */
    if (inspection) {
        return if (defaultBlurRadius > 0.dp) {
            rememberGaussianBlurredResourceImage(
                resId = imageResId,
                blurRadius = defaultBlurRadius,
                sample = sampleSize,
                inspectionMode = true,
            )
        } else {
            rememberResourceImage(
                resId = imageResId,
                sample = 1,
                inspectionMode = true,
            )
        }
    }

    // Returns null until the store is ready, so no default image is shown before the user's choice
    // is known.
    if (!selection.ready) return null
    // The page's own default blur applies only when neither a user file nor a preset is chosen.
    val activeBlur = if (
        selection.imagePath == null && selection.preset == null
    ) {
        defaultBlurRadius
    } else {
        blurRadius
    }

    // The configuration is a key because backgroundKey reads the screen size; after rotation this
    // rebuilds the key with the new width and height.
    val key = remember(
        context,
        selection,
        imageResId,
        sampleSize,
        activeBlur,
        configuration,
    ) {
        backgroundKey(
            context = context,
            path = selection.imagePath,
            resource = selection.preset?.imageResId ?: imageResId,
            sample = sampleSize,
            blurRadius = activeBlur,
        )
    }
    // Resetting with the key starts each new background from a cache hit, or from null until the
    // load finishes.
    var image by remember(key) { mutableStateOf(cached(key)) }
    CoreLaunchedEffect(key) {
        withContext(Dispatchers.Main.immediate) {
            // A cache hit needs no load.
            if (image != null) return@withContext
            // Lets the current frame draw before the heavy decode and blur begin.
            withFrameNanos { }
            /* 用户背景加载失败时回退到页面默认背景。 */
            try {
                image = loadBackground(context, key)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                CoreLogger.e(
                    tag = "AppBackground",
                    message = "背景加载失败 key=$key，恢复页面默认背景",
                    throwable = error,
                )
                // Falls back to the page resource with the default blur, ignoring the user's
                // selection.
                image = loadBackground(
                    context = context,
                    key = backgroundKey(
                        context = context,
                        path = null,
                        resource = imageResId,
                        sample = sampleSize,
                        blurRadius = defaultBlurRadius,
                    ),
                )
            }
        }
    }
    return image
}

/**
 * 提前把背景图解码并模糊好，放入缓存。
 *
 * 这样页面显示时只需要绘制 Bitmap，避免在页面首帧才执行高斯模糊。
 */
suspend fun preloadAppBackgroundImage(
    context: Context,
    @DrawableRes imageResId: Int,
    sampleSize: Int,
    blurRadius: Dp = 0.dp,
    defaultBlurRadius: Dp = blurRadius,
) {
    AppBackgroundStore.load(context)
    val selection = AppBackgroundStore.selection.value
    val activeBlur = if (
        selection.imagePath == null && selection.preset == null
    ) {
        defaultBlurRadius
    } else {
        blurRadius
    }
    val key = backgroundKey(
        context = context,
        path = selection.imagePath,
        resource = selection.preset?.imageResId ?: imageResId,
        sample = sampleSize,
        blurRadius = activeBlur,
    )
    loadBackground(context, key)
}

/**
 * Example: blur 8dp at density 2.75 gives radiusPx 22. The sample only matters when there is blur;
 * unblurred images always use sample 1, so they decode at full screen size.
 */
private fun backgroundKey(
    context: Context,
    path: String?,
    @DrawableRes resource: Int,
    sample: Int,
    blurRadius: Dp,
) = BackgroundImageKey(
    path = path,
    resource = resource,
    width = context.resources.displayMetrics.widthPixels.coerceAtLeast(1),
    height = context.resources.displayMetrics.heightPixels.coerceAtLeast(1),
    radiusPx = blurRadius.value * context.resources.displayMetrics.density,
    sample = if (blurRadius > 0.dp) sample.coerceAtLeast(1) else 1,
)

private fun cached(key: BackgroundImageKey): ImageBitmap? =
    synchronized(cacheLock) { images[key] }

private suspend fun loadBackground(
    context: Context,
    key: BackgroundImageKey,
): ImageBitmap = cached(key) ?: loadMutex.withLock {
    // Checks again under the lock, because another load may have stored this key while this call
    // was waiting.
    cached(key)?.let { return@withLock it }
    val source = withContext(Dispatchers.IO) {
        // A user path loads as a File; otherwise the drawable resource id is the model.
        val model = key.path?.let(::File) ?: key.resource
        val future = Glide.with(context.applicationContext)
            .asBitmap()
            .load(model)
            .downsample(BackgroundDownsample)
            .dontTransform()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .submit(
                (key.width / key.sample).coerceAtLeast(1),
                (key.height / key.sample).coerceAtLeast(1),
            )
        try {
            // Copies into a new mutable ARGB_8888 bitmap, so the blur works on its own pixels and
            // Glide's bitmap can be released in the finally block.
            future.get().copy(Bitmap.Config.ARGB_8888, true)
        } finally {
            Glide.with(context.applicationContext).clear(future)
        }
    }
    val image = withContext(Dispatchers.Default) {
        // Example: a 1080x2400 key decoded at 540x1200 gives a scale of 2, so a 22px radius
        // becomes 11px on the smaller bitmap.
        val blurScale = maxOf(
            key.width.toFloat() / source.width.toFloat(),
            key.height.toFloat() / source.height.toFloat(),
        )
        applyGaussianBlur(source, key.radiusPx / blurScale).asImageBitmap()
    }
    synchronized(cacheLock) {
        images[key] = image
        // Example: 540x1200 costs 2,592,000 bytes, so about nineteen of these fit in the limit.
        var bytes = images.values.sumOf { it.width.toLong() * it.height * 4L }
        val iterator = images.entries.iterator()
        // The new entry was written last and is iterated last, and the size check always keeps at
        // least one image.
        while (bytes > MAX_CACHE_BYTES && images.size > 1 && iterator.hasNext()) {
            val removed = iterator.next().value
            bytes -= removed.width.toLong() * removed.height * 4L
            iterator.remove()
        }
    }
    image
}
