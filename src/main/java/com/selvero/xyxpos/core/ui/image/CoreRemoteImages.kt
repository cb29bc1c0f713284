package com.selvero.xyxpos.core.ui.image

import android.content.Context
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
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Option
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.core.network.CorePublicResourceRouter
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Glide options for public media.
 */
object CorePublicMediaOptions {
    /** Set on a request to download the media directly instead of through the master relay. */
    val DIRECT_DOWNLOAD: Option<Boolean> = Option.memory("com.selvero.xyxpos.core.ui.image.DIRECT_DOWNLOAD", false)

    @Volatile
    private var relayInstalled = false

    /**
     * Lets Glide fetch http(s) media through the master on a bound slave (CorePublicResourceRouter);
     * once per process.
     */
    fun installRelay(context: Context) {
        if (relayInstalled) return
        synchronized(this) {
            if (relayInstalled) return
            Glide.get(context.applicationContext).registry.prepend(
                String::class.java,
                InputStream::class.java,
                object : ModelLoaderFactory<String, InputStream> {
                    override fun build(factory: MultiModelLoaderFactory): ModelLoader<String, InputStream> = RelayedPublicMediaLoader()

                    override fun teardown() = Unit
                },
            )
            relayInstalled = true
        }
    }
}

/** Relays a public media address on a bound slave unless the request asks for [CorePublicMediaOptions.DIRECT_DOWNLOAD]. */
private class RelayedPublicMediaLoader : ModelLoader<String, InputStream> {
    override fun handles(model: String): Boolean =
        model.startsWith("http://", ignoreCase = true) || model.startsWith("https://", ignoreCase = true)

    override fun buildLoadData(model: String, width: Int, height: Int, options: Options): ModelLoader.LoadData<InputStream>? =
        if (options.get(CorePublicMediaOptions.DIRECT_DOWNLOAD) == true || !CorePublicResourceRouter.isBoundSlave()) {
            null
        } else {
            // Keyed like Glide's own url loader, so a relayed copy and a direct one share the cache.
            ModelLoader.LoadData(GlideUrl(model), RelayedPublicMediaFetcher(model))
        }
}

private class RelayedPublicMediaFetcher(private val url: String) : DataFetcher<InputStream> {
    @Volatile
    private var resource: CorePublicResource? = null

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        try {
            val opened = CorePublicResourceRouter.openRelayed(url) ?: throw IOException("RESOURCE_NOT_RELAYED url=$url")
            resource = opened
            callback.onDataReady(opened.input)
        } catch (error: Exception) {
            callback.onLoadFailed(error)
        }
    }

    override fun cleanup() {
        resource?.close()
    }

    override fun cancel() {
        resource?.close()
    }

    override fun getDataClass(): Class<InputStream> = InputStream::class.java

    override fun getDataSource(): DataSource = DataSource.REMOTE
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
                CorePublicMediaOptions.installRelay(context)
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
                    CorePublicMediaOptions.installRelay(imageView.context)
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

