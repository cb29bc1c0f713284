/*
 * Describes and draws a page background. The spec holds the image resource, the sample size, the
 * blur radius and the colours, and also the loader, which ActivityBackground calls with that same
 * spec. The composable stacks three layers: the loading colour, then the cropped image, then the
 * scrim.
 */
package com.selvero.xyxpos.core.base

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 页面背景图：图片资源、解码采样、模糊半径与遮罩色；图片由 [backgroundImageLoader] 加载。
 */
data class ActivityBackgroundSpec(
    val imageResId: Int,
    val imageSampleSize: Int = 2,
    val loadingOverlayColor: Color = Color(0xFF191714),
    val imageScrimColor: Color = Color.Transparent,
    val blurRadius: Dp = 0.dp,
    val productLibraryCoverImageColor: Color = Color.Transparent,
    val backgroundImageLoader: @Composable (ActivityBackgroundSpec) -> ImageBitmap?,
)

/**
 * Fills its parent with the background image under the scrim; until the image is ready the
 * loading colour shows instead.
 */
@Composable
fun ActivityBackground(
    spec: ActivityBackgroundSpec,
    modifier: Modifier = Modifier,
) {
    /**
     * The loader runs during composition, so it can hold composable state; null means the image is
     * not ready yet.
     */
    val image = spec.backgroundImageLoader(spec)
    /**
     * The loading colour also stays under the image, so it shows through any transparent pixels.
     */
    Box(modifier = modifier.fillMaxSize().background(spec.loadingOverlayColor)) {
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // The scrim is drawn after the image, so it tints it; the default Transparent leaves
            // the image unchanged.
            Box(modifier = Modifier.fillMaxSize().background(spec.imageScrimColor))
        }
    }
}
