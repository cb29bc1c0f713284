/*
 * Holds one remark tag's label and whether it is selected.
 */
package com.selvero.xyxpos.pos.bean.opendesk

data class OpenDeskRemarkTagUiState(
    val label: String,
    val selected: Boolean = false
)
