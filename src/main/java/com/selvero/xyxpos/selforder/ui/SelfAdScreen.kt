package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.selvero.xyxpos.core.media.CoreDefaultAdPlaylist
import com.selvero.xyxpos.core.media.CoreSelfBanner
import com.selvero.xyxpos.selforder.bean.SelfAdItemUiState

/**
 * 自助点餐广告页。
 *
 * Plays [adItems] full screen in a CoreSelfBanner, or the default playlist when there are none.
 * The banner runs only while [playbackActive] is true. A tap anywhere leaves the page through
 * [onBack].
 */
@Composable
fun SelfAdScreen(
    onBack: () -> Unit,
    adItems: List<SelfAdItemUiState> = emptyList(),
    playbackActive: Boolean = false,
) {
    // Lets the dispose step reach the view AndroidView created.
    val bannerRef = remember { arrayOfNulls<CoreSelfBanner>(1) }
    val bannerItems = remember(adItems) { adItems.toBannerItems() }
    DisposableEffect(Unit) {
        onDispose { bannerRef[0]?.stop() }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onBack,
            ),
    ) {
        AndroidView(
            factory = { context ->
                CoreSelfBanner(context).also { banner -> bannerRef[0] = banner }
            },
            modifier = Modifier.fillMaxSize(),
            update = { banner ->
                banner.setData(bannerItems)
                if (playbackActive) banner.resume() else banner.stop()
            },
            onRelease = { banner ->
                banner.release()
                if (bannerRef[0] === banner) bannerRef[0] = null
            },
        )
    }
}

/**
 * Videos play from their video url when they have one; the image url is kept as the preview.
 */
private fun List<SelfAdItemUiState>.toBannerItems(): List<CoreSelfBanner.BannerItem> {
    if (isEmpty()) return CoreDefaultAdPlaylist.createBannerItems()
    return map { item ->
        CoreSelfBanner.BannerItem(
            key = item.id.toString(),
            url = if (item.isVideo) item.videoUrl ?: item.imageUrl else item.imageUrl,
            previewUrl = item.imageUrl,
            isVideo = item.isVideo,
            durationMillis = item.durationMillis,
        )
    }
}
