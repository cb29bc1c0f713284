/*
 * Supplies the four bundled default ad images, each shown for 4.5 seconds, as banner items or by
 * wrapping index.
 */
package com.selvero.xyxpos.core.media

import com.selvero.xyxpos.core.R

/**
 * 默认广告轮播资源
 */
object CoreDefaultAdPlaylist {

    /** 默认广告图片单张停留时间 */
    private const val DEFAULT_IMAGE_DURATION_MILLIS = 4_500L

    /**
     * 默认轮播图顺序
     * 命名按展示顺序编号
     */
    private val imageResIds = intArrayOf(
        R.mipmap.core_default_ad_01,
        R.mipmap.core_default_ad_02,
        R.mipmap.core_default_ad_03,
        R.mipmap.core_default_ad_04
    )

    /**
     * 构造轮播组件可直接渲染的默认广告项目
     */
    fun createBannerItems(): List<CoreSelfBanner.BannerItem> {
        // Keys follow list position, from core-default-ad-0 to core-default-ad-3.
        return imageResIds.mapIndexed { index, resId ->
            CoreSelfBanner.BannerItem(
                key = "core-default-ad-$index",
                durationMillis = DEFAULT_IMAGE_DURATION_MILLIS,
                resId = resId
            )
        }
    }

    /**
     * 读取指定循环下标对应的默认广告图片
     */
    fun imageResIdAt(index: Int): Int {
        // Indexes wrap around the list, so index 5 gives 5 % 4 = 1, the second image.
        return imageResIds[index % imageResIds.size]
    }
}
