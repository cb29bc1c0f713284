/*
 * Holds one view tab's type, display title and whether it is selected.
 */
package com.selvero.xyxpos.kds.bean

import com.selvero.xyxpos.core.ui.text.CoreText

data class KdsViewTabUiState(
    val type: KdsViewTabType,
    val title: CoreText,
    val selected: Boolean,
)
