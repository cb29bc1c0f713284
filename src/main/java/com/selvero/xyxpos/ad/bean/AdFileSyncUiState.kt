package com.selvero.xyxpos.ad.bean

import com.selvero.xyxpos.ad.R
import com.selvero.xyxpos.core.ui.text.CoreText

/**
 * 广告文件同步状态。
 */
data class AdFileSyncUiState(
    val visible: Boolean = false,
    val title: CoreText = CoreText.resource(R.string.ad_ad_sync),
    val message: CoreText = CoreText.resource(R.string.ad_preparing_to_sync),
    val progressText: CoreText = CoreText.raw(""),
    val progressPercent: Float? = null,
    val completed: Boolean = false,
    val failed: Boolean = false
)
