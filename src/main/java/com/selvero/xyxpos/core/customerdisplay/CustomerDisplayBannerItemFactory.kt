package com.selvero.xyxpos.core.customerdisplay

import com.selvero.xyxpos.core.media.CoreSelfBanner

/**
 * Turns the payload's media into banner items; items without a source are dropped, and an empty
 * result means nothing is playable.
 */
internal object CustomerDisplayBannerItemFactory {
    fun create(items: List<CustomerDisplayMedia>): List<CoreSelfBanner.BannerItem> =
        items.filter { it.uri.isNotBlank() }.mapIndexed { index, item ->
            CoreSelfBanner.BannerItem(
                key = item.key.ifBlank { "${item.uri}#$index" },
                url = item.uri,
                previewUrl = item.previewUri,
                isVideo = item.isVideo,
                durationSeconds = item.durationSeconds
            )
        }
}
