package com.selvero.xyxpos.ad.ui

import com.selvero.xyxpos.ad.bean.AdDisplayItemUiState
import com.selvero.xyxpos.core.media.CoreDefaultAdPlaylist
import com.selvero.xyxpos.core.media.CoreSelfBanner

object AdBannerItemFactory {

    fun create(items: List<AdDisplayItemUiState>): List<CoreSelfBanner.BannerItem> {
        // An empty list falls back to the default playlist, so the banner never receives empty
        // data.
        if (items.isEmpty()) return CoreDefaultAdPlaylist.createBannerItems()

        // The item id serves as the banner key, and durationSeconds is the display time.
        return items.map { item ->
            CoreSelfBanner.BannerItem(
                key = item.id,
                url = item.uri,
                isVideo = item.isVideo,
                durationSeconds = item.durationSeconds
            )
        }
    }
}
