/*
 * Holds one shared background spec for activities, and reuses its image resource, sample size and
 * blur radius to warm the decode cache, so the preload and later drawing use the same settings.
 */
package com.selvero.xyxpos.core.base

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.image.appBackgroundImageLoader
import com.selvero.xyxpos.core.ui.image.preloadAppBackgroundImage

object PosActivityBackground {

    val spec = ActivityBackgroundSpec(
        imageResId = R.mipmap.pos_base_bg,
        imageSampleSize = 4,
        loadingOverlayColor = Color(0xFF191714),
        imageScrimColor = Color(0x66000000),
        blurRadius = 12.dp,
        productLibraryCoverImageColor = Color(0x80131326),
        backgroundImageLoader = appBackgroundImageLoader,
    )

    /**
     * Warms the background image decode cache ahead of first use.
     */
    suspend fun preload(context: Context) {
        // Passing the application context keeps the caller's own context, such as an activity, out
        // of the preload call.
        preloadAppBackgroundImage(
            context = context.applicationContext,
            imageResId = spec.imageResId,
            sampleSize = spec.imageSampleSize,
            blurRadius = spec.blurRadius,
        )
    }
}
