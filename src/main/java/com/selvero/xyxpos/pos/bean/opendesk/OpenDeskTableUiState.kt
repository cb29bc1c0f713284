package com.selvero.xyxpos.pos.bean.opendesk

/**
 * A table offered by the open-table dialog, as its table callbacks receive it.
 */
data class OpenDeskTableUiState(
    val tableId: Long,
    val tableInfo: String
)
