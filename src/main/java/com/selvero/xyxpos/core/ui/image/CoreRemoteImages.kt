package com.selvero.xyxpos.core.ui.image

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Option
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Glide options for public media.
 */
object CorePublicMediaOptions {
    /** Set on a request to download the media directly instead of through the master relay. */
    val DIRECT_DOWNLOAD: Option<Boolean> = Option.memory("com.selvero.xyxpos.core.ui.image.DIRECT_DOWNLOAD", false)
}

/**
 * Loads [url] into a bitmap off the main thread; null while loading, on failure or for a blank url.
 */
@Composable
private fun rememberRemoteBitmap(url: String?): ImageBitmap? {
    val context = LocalContext.current
    val inspection = LocalInspectionMode.current
    val image by produceState<ImageBitmap?>(initialValue = null, url, inspection) {
        value = null
        if (inspection || url.isNullOrBlank()) return@produceState
        value = runCatching {
            withContext(Dispatchers.IO) {
                val target = Glide.with(context.applicationContext).asBitmap().load(url).submit()
                try {
                    target.get().copy(Bitmap.Config.ARGB_8888, false).asImageBitmap()
                } finally {
                    Glide.with(context.applicationContext).clear(target)
                }
            }
        }.getOrNull()
    }
    return image
}

/**
 * A remote image cropped to its bounds; [fallback] shows while loading or when there is none.
 */
@Composable
fun CoreRemoteImage(
    url: String?,
    modifier: Modifier = Modifier,
    fallback: (@Composable BoxScope.() -> Unit)? = null,
) {
    val image = rememberRemoteBitmap(url)
    Box(modifier = modifier) {
        if (image != null) {
            Image(bitmap = image, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            fallback?.invoke(this)
        }
    }
}

/**
 * A staff or shop avatar: the remote image, else [fallback] (usually initials).
 */
@Composable
fun CoreRemoteAvatarImage(
    url: String?,
    modifier: Modifier = Modifier,
    fallback: (@Composable BoxScope.() -> Unit)? = null,
) {
    CoreRemoteImage(url = url, modifier = modifier, fallback = fallback)
}

/**
 * Any Glide model (url, resource uri, file) shown in an ImageView, so animated images play.
 * When [showFallback] reads false nothing is drawn; it is read only when there is a model.
 */
@Composable
fun CoreGlideDrawableImage(
    model: Any?,
    modifier: Modifier = Modifier,
    showFallback: () -> Boolean = { true },
    backgroundColor: Color = Color.Transparent,
) {
    Box(modifier = modifier.background(backgroundColor)) {
        if (model == null || LocalInspectionMode.current || !showFallback()) return@Box
        AndroidView(
            factory = { context ->
                ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            },
            update = { imageView ->
                if (imageView.markGlideModelIfChanged(model)) {
                    Glide.with(imageView).load(model).into(imageView)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

private class GlideModelMark(val model: Any?)

/**
 * Remembers [model] on this view; true when it differs from the one remembered before, so the
 * caller loads only on a change. A null model clears the mark.
 */
fun ImageView.markGlideModelIfChanged(model: Any?): Boolean {
    val previous = tag as? GlideModelMark
    if (previous != null && previous.model == model) return false
    tag = if (model == null) null else GlideModelMark(model)
    return true
}

