package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.pos.bean.startorder.StartOrderPageUiState

/**
 * 首屏缓存结果。
 */
data class StartOrderPageCachedSnapshot(
    /** 用于首页渲染的页面状态。 */
    val uiState: StartOrderPageUiState,
    /** 当前快照的来源。 */
    val source: StartOrderPageReadSource,
)
