/*
 * Bundles one merged dish's name, summary, total count, footer and its list of per-order detail
 * cards for display.
 */
package com.selvero.xyxpos.kds.bean

import com.selvero.xyxpos.core.ui.text.CoreText

data class KdsMergedDishDetailPanelUiState(
    val groupKey: String = "",
    val dishName: CoreText,
    val summaryText: CoreText,
    val totalCountText: String,
    val cards: List<KdsMergedDishDetailCardUiState>,
    val footerText: CoreText,
    val completed: Boolean = false
)
