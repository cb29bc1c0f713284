/*
 * Holds a tip's title and content text, plus optional title and content resource ids.
 */
package com.selvero.xyxpos.pos.bean.handover

data class ShiftHandoverTextTipUiState(
    val title: String,
    val content: String,
    val titleResId: Int? = null,
    val contentResId: Int? = null,
)
