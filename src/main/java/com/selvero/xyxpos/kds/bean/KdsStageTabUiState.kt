/*
 * Display state for one stage tab: title, badge count and whether it is selected.
 */
package com.selvero.xyxpos.kds.bean

import com.selvero.xyxpos.core.ui.text.CoreText

data class KdsStageTabUiState(
    val type: KdsStageTabType,
    val title: CoreText,
    val badgeCount: Int,
    val selected: Boolean
)
