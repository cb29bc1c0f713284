package com.selvero.xyxpos.ad.bean

/**
 * 广告屏 UI 状态。
 */
data class AdScreenUiState(
    val items: List<AdDisplayItemUiState> = emptyList()
)
