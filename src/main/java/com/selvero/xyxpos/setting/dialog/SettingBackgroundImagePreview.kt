/*
 * Shows a background image inside a Compose layout through a Glide-loaded ImageView: a file path
 * loads that file, otherwise the resource resId loads, and a failed load falls back to
 * pos_base_bg.
 */
package com.selvero.xyxpos.setting.dialog

import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.image.markGlideModelIfChanged
import java.io.File

@Composable
fun SettingBackgroundImagePreview(
    path: String?,
    modifier: Modifier = Modifier,
    resId: Int = R.mipmap.pos_base_bg,
    scaleType: ImageView.ScaleType? = ImageView.ScaleType.CENTER_CROP
) {
    AndroidView(
        factory = { context ->
            ImageView(context).apply {
                // The view fills whatever size the modifier gives the AndroidView.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                this.scaleType = scaleType
            }
        },
        modifier = modifier,
        update = { imageView ->
            imageView.scaleType = scaleType
            val model: Any = if (path != null) {
                File(path)
            } else {
                resId
            }
            val signature = model to scaleType
            if (imageView.markGlideModelIfChanged(signature)) {
                // Glide starts a load only when markGlideModelIfChanged returns true for the model
                // and scale type pair, so recompositions with the same inputs don't reload.
                val request = Glide.with(imageView)
                    .load(model)
                    .error(R.mipmap.pos_base_bg)
                val isLocalFile = path != null
                if (isLocalFile) {
                    // Local files skip Glide's disk and memory caches, so a file rewritten at the
                    // same path shows its new content.
                    request.diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                }
                request.into(imageView)
            }
        },
        onRelease = { imageView ->
            Glide.with(imageView).clear(imageView)
        }
    )
}
