/*
 * Holds one quick filter's type, title text, count and selected flag.
 */
package com.selvero.xyxpos.kds.bean

import com.selvero.xyxpos.core.ui.text.CoreText

data class KdsQuickFilterUiState(
    val type: KdsQuickFilterType,
    val title: CoreText,
    val count: Int,
    val selected: Boolean
)
