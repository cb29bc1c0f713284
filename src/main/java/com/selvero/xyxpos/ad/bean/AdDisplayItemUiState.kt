package com.selvero.xyxpos.ad.bean

/**
 * 广告展示项状态。
 */
data class AdDisplayItemUiState(
    val id: String,
    val name: String,
    val uri: String,
    val isVideo: Boolean,
    val durationSeconds: Int,
    val source: String,
    val sortOrder: Int = Int.MAX_VALUE,
    val cacheVersion: String = ""
)
