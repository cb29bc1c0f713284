/*
 * Shows the fixed brand drawable as an Image, letting callers choose the modifier, accessibility
 * text and scaling, which defaults to Fit.
 */
package com.selvero.xyxpos.core.ui.brand

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.selvero.xyxpos.core.R

/**
 * Lucky POS 品牌图。
 */
@Composable
fun LuckyPosBrandImage(
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    contentScale: ContentScale = ContentScale.Fit,
) {
    // A null contentDescription, the default, marks the image as decorative, so screen readers
    // skip it.
    Image(
        painter = painterResource(id = R.drawable.core_lucky_pos_brand),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
    )
}
