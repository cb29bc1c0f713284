package com.selvero.xyxpos.ad.bean

/**
 * 广告文件配置项。
 *
 * @property name 广告文件名。
 * @property size 广告文件大小。
 * @property duration 广告播放时长。
 * @property sort 播放排序。
 */
data class AdFileConfig(
    val name: String,
    val size: Long = 0L,
    val duration: Int = 0,
    val sort: Int = 0
)
